/*
 * onStartCommand queues convertRecordings() on a single-thread executor, so passes never overlap
 * and run in start order. Each pass walks the database's records, encodes every WAV still lacking
 * a converted file with encode(), and saves the FLAC name in the record. stopSelf with the pass's
 * startId stops the service only once the pass for the latest start has ended. encode() reads the
 * WAV in chunks through readFully() and feeds the samples to the encoder as it goes.
 */
package com.cyveria.unbornheart;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

import com.cyveria.unbornheart.data.DatabaseHandler;
import com.cyveria.unbornheart.data.HeartRate;

import net.sourceforge.javaflacencoder.EncodingConfiguration;
import net.sourceforge.javaflacencoder.FLACEncoder;
import net.sourceforge.javaflacencoder.FLACFileOutputStream;
import net.sourceforge.javaflacencoder.StreamConfiguration;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Compresses saved recordings in the background: each WAV without a converted file is encoded to
 * FLAC beside it, then DatabaseHandler.checkIntegrity() removes the WAVs that are converted. Each
 * start queues one pass; passes run one after the other, and the service stops after the last.
 */
public class UHAudioService extends Service {

    private static final int SAMPLE_RATE = 44100;
    private static final int WAV_HEADER_SIZE = 44;
    /**
     * Samples per read: 4096 samples are 8192 bytes.
     */
    private static final int CHUNK_SAMPLES = 4096;

    /**
     * One worker thread: a second start waits for the current pass instead of converting the same
     * file twice at once.
     */
    private final ExecutorService mExecutor = Executors.newSingleThreadExecutor();

    @Override
    public int onStartCommand(Intent intent, int flags, final int startId) {
        mExecutor.execute(new Runnable() {
            @Override
            public void run() {
                convertRecordings();
                // stopSelf(startId) is ignored when a newer start arrived meanwhile, so the
                // service lives until the last queued pass has run.
                stopSelf(startId);
            }
        });
        // If the process is killed, the service is not restarted; the next start queues a new
        // pass.
        return START_NOT_STICKY;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // shutdown() lets passes already queued finish but accepts no new ones.
        mExecutor.shutdown();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    private void convertRecordings() {
        DatabaseHandler databaseHandler = DatabaseHandler.getInstance();
        // Nothing is converted when the database can't be opened.
        if (!databaseHandler.openDatabase()) {
            return;
        }

        for (HeartRate record : databaseHandler.getAll()) {
            String wavName = record.getFileName();
            // Skips records with no WAV, with a converted file already, or whose WAV is gone.
            if (wavName == null || record.getConvertedFileName() != null || !new File(wavName).exists()) {
                continue;
            }
            // Only the extension changes: "a/b.wav" becomes "a/b.flac".
            String flacName = wavName.substring(0, wavName.lastIndexOf('.')) + ".flac";
            try {
                encode(wavName, flacName);
                // The record is marked and saved only after the encode succeeded.
                record.setConvertedFileName(flacName);
                databaseHandler.save(record);
            } catch (IOException e) {
                DLog.log("Converting " + wavName + " failed: " + e.getMessage());
                // A partial FLAC is deleted and the record stays unmarked, so the next pass tries
                // again.
                new File(flacName).delete();
            }
        }

        // Runs after every record has been tried.
        databaseHandler.checkIntegrity();
    }

    /**
     * The WAV is the recorder's: a 44-byte header, then 16-bit little-endian mono samples. Only LPC
     * subframes are tried: the encoder's fixed subframe fails on a last block of two to four samples.
     */
    private void encode(String wavName, String flacName) throws IOException {
        FLACEncoder encoder = new FLACEncoder();
        // One channel of 16-bit samples at 44100 Hz, with the encoder's full range of block sizes.
        encoder.setStreamConfiguration(new StreamConfiguration(1, StreamConfiguration.MIN_BLOCK_SIZE,
                StreamConfiguration.MAX_BLOCK_SIZE, SAMPLE_RATE, 16));
        EncodingConfiguration configuration = new EncodingConfiguration();
        configuration.setSubframeType(EncodingConfiguration.SubframeType.LPC);
        encoder.setEncodingConfiguration(configuration);
        FLACFileOutputStream output = new FLACFileOutputStream(flacName);
        InputStream input = new BufferedInputStream(new FileInputStream(wavName));
        try {
            encoder.setOutputStream(output);
            encoder.openFLACStream();

            byte[] bytes = new byte[CHUNK_SAMPLES * 2];
            int[] samples = new int[CHUNK_SAMPLES];
            // Skips the 44-byte header; its sizes aren't read, and the data is taken up to the end
            // of the file.
            readFully(input, new byte[WAV_HEADER_SIZE]);
            int unencoded = 0;
            int count;
            // Halving drops a last odd byte; the loop ends when a read finds no full sample.
            while ((count = readFully(input, bytes) / 2) > 0) {
                for (int i = 0; i < count; i++) {
                    // The low byte is masked to 0..255 and the high byte shifted with its sign:
                    // bytes 0x34, 0x12 give 4660, and 0xFF, 0xFF give -1.
                    samples[i] = (short) ((bytes[2 * i] & 0xff) | (bytes[2 * i + 1] << 8));
                }
                encoder.addSamples(samples, count);
                unencoded += count;
                // encodeSamples(…, false) returns how many samples it encoded, so unencoded keeps
                // the count of samples added but not yet written.
                unencoded -= encoder.encodeSamples(unencoded, false);
            }
            // true encodes what is left, including a short last block, and ends the stream.
            encoder.encodeSamples(unencoded, true);
        } finally {
            // Both streams close whether or not encoding failed.
            input.close();
            output.close();
        }
    }

    /**
     * Fills the buffer unless the stream ends first; returns the number of bytes read.
     */
    private static int readFully(InputStream input, byte[] buffer) throws IOException {
        int length = 0;
        int read;
        // Stops when the buffer is full or read returns -1 at the end of the stream; each read
        // asks for a positive length.
        while (length < buffer.length && (read = input.read(buffer, length, buffer.length - length)) > 0) {
            length += read;
        }
        return length;
    }
}
