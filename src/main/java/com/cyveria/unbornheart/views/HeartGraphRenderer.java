/*
 * Renders a scrolling line graph of magnitude values with OpenGL ES 1.0. addMagnitudeValue pushes
 * each positive value into a sliding window whose size depends on the screen (8 or 5 visible
 * seconds) and records it as the next value. On each frame the renderer shifts the vertices left
 * by the distance the elapsed time covers, rescales them when the window maximum changes, and
 * appends one vertex for the latest value at the right edge. onSurfaceChanged must run before
 * onDrawFrame, because it sets the size and creates the line.
 */
package com.cyveria.unbornheart.views;

import android.opengl.GLSurfaceView;
import android.opengl.GLU;

import com.cyveria.unbornheart.DLog;
import com.cyveria.unbornheart.UHApplication;
import com.cyveria.unbornheart.data.DisplayProperties;

import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;
import java.nio.IntBuffer;
import java.util.Arrays;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;

public class HeartGraphRenderer implements GLSurfaceView.Renderer {
    private int mWidth;
    private int mHeight;

    public HeartGraphRenderer() {
        // init mVisibleSeconds;
        DisplayProperties displayProperties = UHApplication.getInstance().getDisplayProperties();
        // Treated as a tablet when the screen is at least 600 px wide and at least 7 inches.
        if (displayProperties.displayMetrics.widthPixels >= 600 && displayProperties.screenSizeInches >= 7) {
            // tablet
            mVisibleSeconds = 8;
        }else{
            // phone
            mVisibleSeconds = 5;
        }
        // 43 entries per second: 344 for 8 seconds, 215 for 5. Filling the array with 5 makes the
        // initial minimum 5.
        mMagnitudeArraySize = (int) (43 * mVisibleSeconds);
        mMagnitudeArray = new double[mMagnitudeArraySize];
        Arrays.fill(mMagnitudeArray, 5);
    }

    private double[] mMagnitudeArray;
    private double mNextValue;
    private HeartGraph mLine;

    private float mVisibleSeconds;
    private long mLastDrawTime;
    private double mPreviousMaxValue = 0;
    private int mMagnitudeArraySize;


    public void addMagnitudeValue(double value) {
        // Non-positive values are ignored, so mNextValue keeps the last positive value, or 0
        // before the first one arrives.
        if (value <= 0)
            return;
        for (int i=1; i<mMagnitudeArray.length; i++){
            mMagnitudeArray[i-1] = mMagnitudeArray[i];
        }
        mMagnitudeArray[mMagnitudeArray.length-1] = value;

        mNextValue = value;
    }

    @Override
    public void onDrawFrame(GL10 gl) {
        float stepX = 0;
        if (mLastDrawTime == 0){
            mLastDrawTime = System.currentTimeMillis();
        }else{
            long curTime = System.currentTimeMillis();
            // Example: 16 ms elapsed, 5 visible seconds and width 1000 give 16 / 5000 * 1000 = 3.2
            // px. The first frame after a reset only records the time, with a step of 0.
            stepX = (float) (((double)(curTime - mLastDrawTime ) / (mVisibleSeconds * 1000))) * mWidth;
            mLastDrawTime = curTime;
        }

        mLine.translateX(stepX);

        // max starts at 10, so it is never below 10. The span is then forced to at least 10, which
        // keeps the later division by (previous max - min) at 10 or more.
        double max = 10;
        double min = Double.MAX_VALUE;
        for (int i=0; i<mMagnitudeArray.length; i++){
            if (mMagnitudeArray[i] > max) { max = mMagnitudeArray[i]; }
            if (mMagnitudeArray[i] < min) { min = mMagnitudeArray[i]; }
        }
        if (max - min < 10) max = min + 10;


        // updateY rescales the existing vertices from the old maximum to the new one. On the first
        // frame the old maximum is 0.
        if (max > mPreviousMaxValue){
            mLine.updateY((float) mPreviousMaxValue, (float) max, (float) min);
            mPreviousMaxValue = max;
        }else if (max < mPreviousMaxValue){
            // Eases downward by 1/50 of the gap per frame. Example: previous 200 and max 100 give
            // 198. Gaps of 0.1 or less snap at once.
            if (mPreviousMaxValue - max > 0.1){
                // don't go too much
                max = mPreviousMaxValue - (mPreviousMaxValue - max)/50;
            }
            mLine.updateY((float) mPreviousMaxValue, (float) max, (float) min);
            mPreviousMaxValue = max;
        }

        double margin = (0.02 * mHeight);
        // Maps the value into the height with a 2% margin at top and bottom. Example: height 500,
        // margin 10, min 5, max 105 and value 55 give 0.5 * 480 + 10 = 250.
        double valueInHeight = (mNextValue - min) / (mPreviousMaxValue - min) * (mHeight - 2 * margin) + margin;
        if (valueInHeight > mHeight){
            DLog.log("Magnitude exceeds height: something is wrong.");
        }



        if (mNextValue == 0){
            // Until a positive value has arrived, the line sits at mid-height.
            mLine.addVertex(mWidth, mHeight/2f);
        }else {
            mLine.addVertex(mWidth, (float) valueInHeight);
        }

        gl.glClear(GL10.GL_COLOR_BUFFER_BIT);
        mLine.draw(gl);

    }

    @Override
    public void onSurfaceChanged(GL10 gl, int width, int height) {
        mWidth = width;
        mHeight = height;
        gl.glClearColor(1f, 1f, 1f, 1.0f);

        gl.glViewport(0, 0, mWidth, mHeight);

        // A resize drops all earlier vertices and resets the clock, so the first new frame does
        // not jump.
        mLine = new HeartGraph(mWidth);
        mLastDrawTime = 0;
    }

    @Override
    public void onSurfaceCreated(GL10 gl, EGLConfig config) {
        gl.glLineWidth(4);
        IntBuffer gl_buffer = IntBuffer.allocate(2);
        // The query returns the minimum and maximum smooth line width; index 1 is the maximum.
        gl.glGetIntegerv(GL10.GL_SMOOTH_LINE_WIDTH_RANGE, gl_buffer);
        int maxSmoothLineWidth = gl_buffer.array()[1];
        if (maxSmoothLineWidth > 4)
        {
            // If smooth lines wider than 4 are supported, enable antialiasing by lines smoothing and setting the smooth line hinting
            gl.glEnable(GL10.GL_LINE_SMOOTH);
            gl.glHint(GL10.GL_LINE_SMOOTH_HINT, GL10.GL_NICEST);
        }
    }



    public class HeartGraph {
        /**
         * 90 vertices per second: 720 vertices (1440 floats) for 8 seconds. This reads the outer
         * mVisibleSeconds, which the outer constructor has already set.
         */
        private int mVertexArraySize = (int) (90 * mVisibleSeconds) * COORDS_PER_VERTEX; // DO NOT CHANGE this number
        private float[] mVertexArray;

        private int mInputVertexCount;

        static final int COORDS_PER_VERTEX = 2;

        private ByteBuffer mVertexBuffer;

        public HeartGraph(int width) {

            DLog.log("vertex array size: " + mVertexArraySize);

            mVertexArray = new float[mVertexArraySize];
            mInputVertexCount = 0;
            // A direct buffer in native byte order, as glVertexPointer needs.
            mVertexBuffer = ByteBuffer.allocateDirect(mVertexArraySize * 4); // (number of coordinate values * 4 bytes per float)
            mVertexBuffer.order(ByteOrder.nativeOrder());

        }


        public void translateX(float translate) {
            // Even indices hold x coordinates.
            for (int i = 0; i < mVertexArray.length; i += 2) {
                mVertexArray[i] -= translate;
            }
        }

        public void updateY(float oldMax, float newMax, float min) {
            // Each y keeps its value: its height above the margin is scaled by
            // (oldMax - min) / (newMax - min). Example: height 500 (margin 10) and min 1000 take
            // y 490 with old 1500 and new 2000 to 250.
            float margin = 0.02f * mHeight;
            float aspect = (oldMax - min) / (newMax - min);
            for (int i = 1; i < mVertexArray.length; i += 2) {
                mVertexArray[i] = (mVertexArray[i] - margin) * aspect + margin;
            }
        }

        public void addVertex(float x, float y) {
            // When the array is full, every vertex moves back one slot, dropping the oldest, and
            // the new one goes last.
            if (mInputVertexCount == mVertexArraySize / COORDS_PER_VERTEX){
                // buffer full: shift all vertices left by one and append the new one
                int lastIndex = mVertexArray.length;
                for (int i = 2; i < mVertexArraySize; i+=2) {
                    mVertexArray[i - 2] = mVertexArray[i];
                    mVertexArray[i - 1] = mVertexArray[i + 1];
                }
                mVertexArray[lastIndex - 2] = x;
                mVertexArray[lastIndex - 1] = y;
                mInputVertexCount = mVertexArraySize / COORDS_PER_VERTEX;

            }else {
                int startIndex = mInputVertexCount * COORDS_PER_VERTEX;

                mVertexArray[startIndex] = x;
                mVertexArray[startIndex + 1] = y;
                mInputVertexCount++;

            }
        }

        public void draw(GL10 gl) {
            FloatBuffer vertexFloatBuffer = mVertexBuffer.asFloatBuffer();

            // The view starts at position 0 on every call and receives the whole array, including
            // unfilled trailing zeros. glDrawArrays reads only the first mInputVertexCount
            // vertices.
            vertexFloatBuffer.put(mVertexArray);
            ((Buffer) vertexFloatBuffer).position(0);

            // Set the current matrix to be the identity matrix
            gl.glMatrixMode(GL10.GL_MODELVIEW);
            gl.glLoadIdentity();


            // Multiply the current matrix by an ortographic matrix
            gl.glMatrixMode(GL10.GL_PROJECTION);
            gl.glLoadIdentity();

            // Maps x from 0 to the width and y from 0 to the height with y pointing up, so larger
            // values are drawn higher.
            GLU.gluOrtho2D(gl, 0, mWidth, 0, mHeight);
            gl.glEnableClientState(GL10.GL_VERTEX_ARRAY);

            // Set the color for all vertexes
            gl.glColor4f(1, 0.1294f, 0.467f, 1);

            gl.glVertexPointer(COORDS_PER_VERTEX, GL10.GL_FLOAT, 0, vertexFloatBuffer);

            // Connects the filled vertices in order as one open polyline.
            gl.glDrawArrays(GL10.GL_LINE_STRIP, 0, mInputVertexCount);

            // Disable the usage of the vertex array
            gl.glDisableClientState(GL10.GL_VERTEX_ARRAY);

            // Forces completion of the render pipeline
            gl.glFlush();
        }
    }
}
