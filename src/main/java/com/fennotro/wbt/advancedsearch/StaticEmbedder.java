/*
 * Turns text into a fixed-length unit vector by averaging rows of a token-embedding matrix shipped
 * in the app's assets. The constructor reads the vocabulary from the tokenizer JSON, copies the
 * safetensors file into app storage and memory-maps it, then embeds a probe word. It is marked
 * ready only if that probe yields a vector. embed tokenises with WordPieceTokenizer, reads each
 * token's row straight from the mapped buffer, averages the rows and normalises the result. A
 * failure at any loading step leaves the instance unready instead of throwing.
 */
package com.fennotro.wbt.advancedsearch;

import android.content.Context;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.RandomAccessFile;
import java.nio.ByteOrder;
import java.nio.MappedByteBuffer;
import java.nio.channels.FileChannel;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Dependency-free {@link TextEmbedder} backed by a Model2Vec static
 * embedding matrix (see {@code model2vec/} in assets).
 *
 * Embedding a text is: WordPiece-tokenize, look up each token's vector in
 * the precomputed [vocab x dim] matrix, mean-pool, and L2-normalize. All
 * of that reduces to simple float arithmetic over a memory-mapped file.
 *
 * Heavy disk/IO work is done once in the constructor; call
 * {@link #embed(String)} from a background thread.
 */
public class StaticEmbedder implements TextEmbedder {

    private static final String ASSET_DIR = "model2vec";
    private static final String TOKENIZER = "tokenizer.json";
    private static final String EMBEDDINGS = "embeddings.safetensors";
    /**
     * Name of the tensor entry looked up in the safetensors JSON header.
     */
    private static final String TENSOR = "embeddings";

    private volatile boolean ready = false;
    private WordPieceTokenizer tokenizer;
    private MappedByteBuffer matrix;
    private int vocabSize;
    private int dim;
    /**
     * Absolute byte offset in the file of the matrix's first float.
     */
    private int dataStart;

    public StaticEmbedder(Context context) {
        try {
            Context app = context.getApplicationContext();
            Map<String, Integer> vocab = loadVocab(app);
            // An empty map means the tokenizer asset was missing or could not be parsed, so the
            // instance stays unready.
            if (vocab.isEmpty()) return;
            tokenizer = new WordPieceTokenizer(vocab);
            if (!loadMatrix(app)) return;
            // Probe once to confirm dimensionality.
            float[] probe = embed("worship");
            if (probe == null || probe.length <= 0) return;
            dim = probe.length;
            ready = true;
        } catch (Throwable t) {
            t.printStackTrace();
        }
    }

    @Override
    public boolean isReady() {
        return ready;
    }

    @Override
    public int dimension() {
        return dim;
    }

    @Override
    public float[] embed(String text) {
        // matrix and tokenizer are already set when the constructor's probe runs, so the probe
        // passes this check.
        if (matrix == null || tokenizer == null || text == null) return null;
        try {
            List<Integer> ids = tokenizer.encode(text);
            if (ids.isEmpty()) return null;
            double[] sum = new double[dim];
            int count = 0;
            for (int id : ids) {
                // Ids outside the matrix rows are skipped and not counted in the mean.
                if (id < 0 || id >= vocabSize) continue;
                // Rows are stored one after another as 4-byte floats; with dim 256, id 10 starts
                // 10 * 256 * 4 = 10240 bytes past dataStart.
                int base = dataStart + id * dim * 4;
                for (int i = 0; i < dim; i++) {
                    float v = matrix.getFloat(base + i * 4);
                    sum[i] += v;
                }
                count++;
            }
            if (count == 0) return null;
            // Mean pool
            float[] out = new float[dim];
            double norm = 0;
            for (int i = 0; i < dim; i++) {
                double v = sum[i] / count;
                out[i] = (float) v;
                norm += v * v;
            }
            norm = Math.sqrt(norm);
            // An all-zero mean cannot be normalised, so null is returned, just as for text with no
            // known tokens.
            if (norm <= 0) return null;
            // L2 normalize
            for (int i = 0; i < dim; i++) out[i] = (float) (out[i] / norm);
            return out;
        } catch (Throwable t) {
            // Any read or tokenising failure is reported as null, the same as having no embedding.
            return null;
        }
    }

    // ----- loading -----

    private Map<String, Integer> loadVocab(Context app) {
        Map<String, Integer> vocab = new HashMap<>();
        try {
            String json = readAsset(app, ASSET_DIR + "/" + TOKENIZER);
            if (json == null) return vocab;
            JSONObject root = new JSONObject(json);
            // Expects the JSON shape model.vocab, mapping each token string to its integer row id.
            JSONObject model = root.getJSONObject("model");
            JSONObject v = model.getJSONObject("vocab");
            Iterator<String> keys = v.keys();
            while (keys.hasNext()) {
                String token = keys.next();
                vocab.put(token, v.getInt(token));
            }
        } catch (Throwable t) { t.printStackTrace(); }
        return vocab;
    }

    private boolean loadMatrix(Context app) {
        RandomAccessFile raf = null;
        try {
            String path = copyAsset(app, ASSET_DIR + "/" + EMBEDDINGS, EMBEDDINGS);
            if (path == null) return false;
            raf = new RandomAccessFile(path, "r");
            // safetensors: 8-byte little-endian header length, then a JSON header
            byte[] lenBuf = new byte[8];
            raf.readFully(lenBuf);
            long headerLen = 0;
            // Assembles the little-endian length from the highest byte down: bytes 0x10, 0x01
            // followed by six zeros give 0x0110 = 272.
            for (int i = 7; i >= 0; i--) {
                headerLen = (headerLen << 8) | (lenBuf[i] & 0xFF);
            }
            byte[] headerBytes = new byte[(int) headerLen];
            raf.readFully(headerBytes);
            JSONObject header = new JSONObject(new String(headerBytes, "UTF-8"));
            JSONObject t = header.getJSONObject(TENSOR);
            JSONArray shape = t.getJSONArray("shape");
            vocabSize = shape.getInt(0);
            dim = shape.getInt(1);
            JSONArray offsets = t.getJSONArray("data_offsets");
            long start = offsets.getLong(0);
            // data_offsets count from the end of the header, so the 8-byte length prefix and the
            // header length are added.
            dataStart = (int) (8 + headerLen + start);

            FileChannel channel = raf.getChannel();
            // Maps the whole file read-only; a mapped buffer stays usable after its channel and
            // file are closed.
            matrix = channel.map(FileChannel.MapMode.READ_ONLY, 0, raf.length());
            matrix.order(ByteOrder.LITTLE_ENDIAN);
            channel.close();
            raf.close();
            return true;
        } catch (Throwable t) {
            t.printStackTrace();
            return false;
        } finally {
            if (raf != null) try { raf.close(); } catch (Exception ignore) {}
        }
    }

    // ----- asset helpers -----

    private static String readAsset(Context app, String path) {
        InputStream in = null;
        try {
            in = app.getAssets().open(path);
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[8192];
            int read;
            while ((read = in.read(buffer)) > 0) out.write(buffer, 0, read);
            return out.toString("UTF-8");
        } catch (Throwable t) {
            t.printStackTrace();
            return null;
        } finally {
            if (in != null) try { in.close(); } catch (Exception ignore) {}
        }
    }

    private static String copyAsset(Context app, String path, String filename) {
        File outFile = new File(app.getFilesDir(), filename);
        // A non-empty copy from an earlier run is reused without reading the asset again.
        if (outFile.exists() && outFile.length() > 0) return outFile.getAbsolutePath();
        // Copied whole beside it, then put in place: a copy cut short is never taken for the file.
        File partFile = new File(app.getFilesDir(), filename + ".part");
        InputStream in = null;
        FileOutputStream out = null;
        try {
            in = app.getAssets().open(path);
            out = new FileOutputStream(partFile);
            byte[] buffer = new byte[8192];
            int read;
            while ((read = in.read(buffer)) > 0) out.write(buffer, 0, read);
            out.close();
            // If the rename fails, null is returned, so loadMatrix fails and the embedder stays
            // unready.
            return partFile.renameTo(outFile) ? outFile.getAbsolutePath() : null;
        } catch (Throwable t) {
            t.printStackTrace();
            return null;
        } finally {
            if (in != null) try { in.close(); } catch (Exception ignore) {}
            if (out != null) try { out.close(); } catch (Exception ignore) {}
        }
    }
}
