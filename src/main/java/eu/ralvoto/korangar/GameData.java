/*
 * Keeps a local game-data directory in step with a remote release catalog. installBundledFiles
 * unpacks the archive shipped inside the app, once per app version. plan fetches the catalog and
 * follows the latest release back through its patch parents to a base. It then downloads and
 * checks GRF.INI and compares each archive it names against a JSON state file of recorded hashes
 * and against on-disk sizes. sync downloads or re-verifies entries, rewrites GRF.INI, deletes
 * unlisted .grf files and clears the caches on change. prepareLaunch uses the same Plan, so plan
 * must run before sync and prepareLaunch.
 */
package eu.ralvoto.korangar;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import org.json.JSONArray;
import org.json.JSONObject;

/** Game data handling: asset bundle install, catalog planning,
 *  hash-validated transfers and the cache reset. */
final class GameData {
    /**
     * Callback for byte-level progress; done and total count bytes across the whole batch, and
     * name is the entry being processed.
     */
    interface Progress {
        void update(long done, long total, String name);
    }

    /**
     * One archive named by GRF.INI, with its download URL, expected size and lowercase hex SHA-256
     * taken from a release index.
     */
    static final class Entry {
        final String name;
        final String url;
        final long size;
        final String sha256;

        Entry(String name, String url, long size, String sha256) {
            this.name = name;
            this.url = url;
            this.size = size;
            this.sha256 = sha256;
        }

        /**
         * A null URL marks an archive that no release index provides; it is satisfied locally by
         * writing EMPTY_GRF instead of downloading.
         */
        boolean isPlaceholder() {
            return url == null;
        }
    }

    /**
     * Result of plan(), consumed by sync and prepareLaunch; on failure it is returned with error
     * set rather than thrown.
     */
    static final class Plan {
        /**
         * Stays "?" if the catalog cannot be read before the failure.
         */
        String release = "?";
        final List<Entry> entries = new ArrayList<>();
        /**
         * Entries whose recorded hash or on-disk size disagrees with the index, in GRF.INI order.
         */
        final List<Entry> missing = new ArrayList<>();
        /**
         * Sum of sizes of missing entries that need downloading; placeholders are excluded because
         * they are written locally.
         */
        long missingBytes;
        /**
         * Exact GRF.INI bytes as fetched and hash-checked; compared byte-for-byte with the local
         * copy before any rewrite.
         */
        byte[] grfIni;
        String error;
    }

    private static final String BUNDLE_ASSET = "korangar-data.zip";
    /**
     * JSON object mapping each archive name to the SHA-256 last verified for it, so later plans
     * can skip rehashing large files.
     */
    private static final String STATE_FILE = ".korangar-data.json";
    private static final String PREF_BUNDLE_VERSION = "bundle_version";
    /**
     * Files deleted by clearCaches whenever archives or GRF.INI change, so nothing derived from
     * old data survives.
     */
    private static final String[] CACHES = {"lua_files.7z", "cache.7z"};
    /**
     * Built once at class load; placeholder files must equal these bytes exactly, and their size
     * and hash stand in for index values.
     */
    static final byte[] EMPTY_GRF = emptyGrf();
    /**
     * Caps the patch-chain walk so a cyclic parent link in the catalog cannot loop forever.
     */
    private static final int MAX_INDEX_CHAIN = 512;

    private final Context context;
    private final LauncherApi api;
    private final String catalogBase;
    private final File directory;

    /**
     * Creates the data directory up front so later relative File operations have a parent.
     */
    GameData(Context context, Channel channel, File directory, LauncherApi api) {
        this.context = context;
        this.api = api;
        this.catalogBase = channel.catalogBase;
        this.directory = directory;
        directory.mkdirs();
    }

    File directory() {
        return directory;
    }

    /** Extract the bundled asset archive after an APK update (or when the
     *  archive directory is missing), then reset all caches. */
    void installBundledFiles() throws Exception {
        // The installed app's version code decides whether the bundled archive has already been
        // unpacked.
        PackageInfo info = context.getPackageManager()
                .getPackageInfo(context.getPackageName(), 0);
        long version = info.getLongVersionCode();
        SharedPreferences prefs = context.getSharedPreferences("launcher", Context.MODE_PRIVATE);
        // Skips extraction only when both the stored version matches and the archive directory
        // still exists, so a deleted directory is restored even without an update.
        if (prefs.getLong(PREF_BUNDLE_VERSION, -1) == version
                && new File(directory, "archive").isDirectory()) {
            return;
        }
        // Removes the old archive tree first so files dropped from the new bundle do not linger.
        deleteRecursively(new File(directory, "archive"));
        byte[] buffer = new byte[65536];
        try (ZipInputStream zip = new ZipInputStream(context.getAssets().open(BUNDLE_ASSET))) {
            ZipEntry entry;
            while ((entry = zip.getNextEntry()) != null) {
                // Every zip entry name goes through safeChild, so a name like "../x" aborts the
                // whole install instead of writing outside the directory.
                File target = safeChild(entry.getName());
                if (entry.isDirectory()) {
                    target.mkdirs();
                    continue;
                }
                target.getParentFile().mkdirs();
                try (OutputStream out = new FileOutputStream(target)) {
                    int count;
                    while ((count = zip.read(buffer)) != -1) {
                        out.write(buffer, 0, count);
                    }
                }
            }
        }
        // The version is stored last; if extraction throws, the preference is unchanged and the
        // next call retries the full install.
        clearCaches();
        new File(directory, "client").mkdirs();
        prefs.edit().putLong(PREF_BUNDLE_VERSION, version).apply();
    }

    /**
     * Resolves name under the data directory and rejects it unless its canonical path starts with
     * the canonical root plus a separator, which also rejects a sibling such as "dataX".
     */
    private File safeChild(String name) throws IOException {
        File target = new File(directory, name);
        String root = directory.getCanonicalPath() + File.separator;
        if (!target.getCanonicalPath().startsWith(root)) {
            throw new IOException("unsafe path " + name);
        }
        return target;
    }

    /** Resolve latest release + inherited archives and diff against local
     *  state. */
    Plan plan() throws LauncherApi.DownloadLoginRequired {
        // The catalog maps release ids and manifest hashes to release records; lookups by manifest
        // hash let each patch name its parent.
        Plan plan = new Plan();
        try {
            JSONObject catalog = new JSONObject(
                    new String(fetch(catalogBase + "catalog.json"), StandardCharsets.UTF_8));
            JSONArray releases = catalog.getJSONArray("releases");
            Map<String, JSONObject> byRelease = new HashMap<>();
            Map<String, JSONObject> byManifest = new HashMap<>();
            for (int i = 0; i < releases.length(); i++) {
                JSONObject item = releases.getJSONObject(i);
                byRelease.put(item.getString("release"), item);
                byManifest.put(item.getString("manifest_sha256"), item);
            }
            plan.release = catalog.getString("latest");
            List<JSONObject> chain = new ArrayList<>();
            // Walks from the latest release through parent_manifest_sha256 links, keeping patches
            // and stopping after the first record whose kind is not "patch"; the result runs
            // newest first.
            for (JSONObject current = byRelease.get(plan.release);
                 current != null && chain.size() < MAX_INDEX_CHAIN;
                 current = byManifest.get(current.optString("parent_manifest_sha256"))) {
                chain.add(current);
                if (!"patch".equals(current.optString("kind"))) {
                    break;
                }
            }
            // A chain that ends on a patch means the parent was not found or the cap was hit, so
            // there is no full base to build on.
            if (chain.isEmpty()
                    || "patch".equals(chain.get(chain.size() - 1).optString("kind"))) {
                throw new IOException("release chain for " + plan.release + " has no base");
            }
            List<JSONArray> files = new ArrayList<>();
            List<String> bases = new ArrayList<>();
            for (JSONObject item : chain) {
                String indexUrl = item.getString("index");
                files.add(new JSONObject(
                        new String(fetch(catalogBase + indexUrl), StandardCharsets.UTF_8))
                        .getJSONArray("files"));
                // Each index's file URLs are relative to the index's own directory, e.g. index
                // "r5/index.json" gives base catalogBase + "r5/".
                bases.add(catalogBase + indexUrl.substring(0, indexUrl.lastIndexOf('/') + 1));
            }
            // Because the chain is newest first, find returns the newest patch's copy of a file,
            // shadowing older releases.
            Entry grfIni = find("GRF.INI", files, bases);
            if (grfIni == null) {
                throw new IOException("GRF.INI is missing from release " + plan.release);
            }
            plan.grfIni = fetch(grfIni.url);
            if (!sha256(plan.grfIni).equals(grfIni.sha256)) {
                throw new IOException("GRF.INI hash mismatch");
            }
            JSONObject state = readState();
            for (String archive : grfIniArchives(plan.grfIni)) {
                Entry entry = find(archive, files, bases);
                if (entry == null) {
                    // An archive listed in GRF.INI but absent from every index becomes a
                    // placeholder with the empty GRF's size and hash.
                    entry = new Entry(archive, null, EMPTY_GRF.length, sha256(EMPTY_GRF));
                }
                plan.entries.add(entry);
                File local = new File(directory, entry.name);
                // Trusts the state file's recorded hash instead of rehashing; a size change still
                // flags the file, but same-size corruption is only caught by a repair sync.
                if (!entry.sha256.equals(state.optString(entry.name))
                        || local.length() != entry.size) {
                    plan.missing.add(entry);
                    if (!entry.isPlaceholder()) {
                        plan.missingBytes += entry.size;
                    }
                }
            }
            // Only write GRF.INI when the archives are already correct.
            if (!Arrays.equals(plan.grfIni, readOrNull(new File(directory, "GRF.INI")))
                    && plan.missing.isEmpty()) {
                // Writing GRF.INI while archives are still missing would make the client reference
                // files not yet present; sync writes it after downloading instead.
                writeAtomically(new File(directory, "GRF.INI"), plan.grfIni);
                clearCaches();
            }
            return plan;
        } catch (LauncherApi.DownloadLoginRequired loginRequired) {
            throw loginRequired;
        } catch (Exception error) {
            // Every failure except the login requirement is folded into the plan, so callers must
            // check error before using entries.
            plan.error = "Game data: " + error.getMessage();
            return plan;
        }
    }

    /**
     * Searches index arrays in order and matches names case-insensitively; the Entry keeps the
     * requested name for local files but builds the URL from the index's spelling.
     */
    private static Entry find(String name, List<JSONArray> files, List<String> bases)
            throws Exception {
        for (int p = 0; p < files.size(); p++) {
            JSONArray array = files.get(p);
            for (int i = 0; i < array.length(); i++) {
                JSONObject item = array.getJSONObject(i);
                // The catalog hash is lowercased so it compares equal to hex(), which always emits
                // lowercase.
                if (item.getString("name").equalsIgnoreCase(name)) {
                    return new Entry(name, bases.get(p) + item.getString("name"),
                            item.getLong("size"), item.getString("sha256").toLowerCase(Locale.ROOT));
                }
            }
        }
        return null;
    }

    /**
     * Returns the values of key=value lines inside the [Data] section, in file order and with
     * duplicates kept; e.g. "0=data.grf" yields "data.grf".
     */
    static List<String> grfIniArchives(byte[] bytes) throws IOException {
        List<String> archives = new ArrayList<>();
        // ISO-8859-1 maps every byte to one character, so decoding never fails on non-ASCII bytes.
        String text = new String(bytes, StandardCharsets.ISO_8859_1);
        boolean inData = false;
        for (String rawLine : text.split("\r?\n")) {
            String line = rawLine.trim();
            if (line.startsWith("[")) {
                inData = line.equalsIgnoreCase("[Data]");
                continue;
            }
            int separator = line.indexOf('=');
            // A separator at index 0 means an empty key, and -1 means no '='; both lines are
            // skipped, as are lines outside [Data].
            if (!inData || separator <= 0) {
                continue;
            }
            String name = line.substring(separator + 1).trim();
            // Names must be bare file names in the data directory, so separators, "..", drive
            // colons and empty values abort parsing.
            if (name.isEmpty() || name.contains("/") || name.contains("\\")
                    || name.contains("..") || name.contains(":")) {
                throw new IOException("unsupported archive path in GRF.INI: " + name);
            }
            archives.add(name);
        }
        return archives;
    }

    /** Download/validate missing or corrupt entries, write GRF.INI, remove
     *  orphaned GRFs and reset the caches when anything changed. */
    void sync(Plan plan, Progress progress) throws Exception {
        // With nothing missing, sync becomes a full repair pass that rehashes every entry;
        // otherwise it downloads only the missing ones unconditionally.
        boolean repairing = plan.missing.isEmpty();
        List<Entry> work = repairing ? plan.entries : plan.missing;
        long total = 0;
        for (Entry entry : work) {
            total += entry.size;
        }
        long done = 0;
        JSONObject state = readState();
        boolean changed = false;
        for (Entry entry : work) {
            File target = new File(directory, entry.name);
            // Placeholders are rewritten only when their bytes differ, but their size still counts
            // toward done and total.
            if (entry.isPlaceholder()) {
                if (!Arrays.equals(EMPTY_GRF, readOrNull(target))) {
                    writeAtomically(target, EMPTY_GRF);
                    changed = true;
                }
            } else if (!repairing || target.length() != entry.size
                    || !entry.sha256.equals(hashFile(target, null, done, total, progress, entry.name))) {
                // The recorded hash is removed and persisted before downloading, so an interrupted
                // download leaves the entry marked missing for the next plan.
                state.remove(entry.name);
                writeState(state);
                download(entry, target, done, total, progress);
                changed = true;
            }
            // State is written after every entry so progress survives a crash partway through a
            // long batch.
            done += entry.size;
            state.put(entry.name, entry.sha256);
            writeState(state);
            progress.update(done, total, entry.name);
        }
        File grfIni = new File(directory, "GRF.INI");
        if (!Arrays.equals(plan.grfIni, readOrNull(grfIni))) {
            writeAtomically(grfIni, plan.grfIni);
            changed = true;
        }
        // Lowercased names let the orphan check below ignore case, matching how find matches
        // names.
        Set<String> wanted = new HashSet<>();
        for (Entry entry : plan.entries) {
            wanted.add(entry.name.toLowerCase(Locale.ROOT));
        }
        File[] children = directory.listFiles();
        if (children == null) {
            children = new File[0];
        }
        for (File child : children) {
            String lower = child.getName().toLowerCase(Locale.ROOT);
            // Only .grf files are considered; the state file, GRF.INI, caches and .part files are
            // left alone.
            if (lower.endsWith(".grf") && !wanted.contains(lower)) {
                child.delete();
                state.remove(child.getName());
                changed = true;
            }
        }
        writeState(state);
        if (changed) {
            clearCaches();
        }
    }

    /**
     * Resumes from a leftover .part file, hashing its existing bytes into the same digest so the
     * final hash covers the whole file.
     */
    private void download(Entry entry, File target, long done, long total, Progress progress)
            throws Exception {
        File part = new File(directory, entry.name + ".part");
        MessageDigest digest = MessageDigest.getInstance("SHA-256");
        long offset = 0;
        long reported = 0;
        // A .part file longer than the announced size cannot be a valid prefix, so it is discarded
        // and the download restarts.
        if (part.exists() && part.length() <= entry.size) {
            hashFile(part, digest, done, total, progress, entry.name);
            offset = part.length();
        } else {
            part.delete();
        }
        if (offset < entry.size) {
            HttpURLConnection connection = api.openArtifact(entry.url);
            try {
                connection.setConnectTimeout(15000);
                connection.setReadTimeout(60000);
                if (offset > 0) {
                    connection.setRequestProperty("Range", "bytes=" + offset + "-");
                }
                int status = LauncherApi.artifactStatus(connection);
                // A 200 reply to a Range request means the server ignored the range and is sending
                // the full body, so the digest and offset restart at zero.
                if (offset > 0 && status == HttpURLConnection.HTTP_OK) {
                    digest.reset();
                    offset = 0;
                } else if (status != HttpURLConnection.HTTP_OK
                        && status != HttpURLConnection.HTTP_PARTIAL) {
                    throw new IOException(entry.name + ": HTTP " + status);
                }
                // The append flag below is evaluated after that reset, so a restarted download
                // truncates the .part file instead of appending to it.
                byte[] buffer = new byte[1024 * 1024];
                try (InputStream in = connection.getInputStream();
                     OutputStream out = new FileOutputStream(part, offset > 0)) {
                    int count;
                    while ((count = in.read(buffer)) != -1) {
                        // Checks for interruption between reads so a cancelled download stops
                        // promptly and keeps the .part file for later resumption.
                        if (Thread.currentThread().isInterrupted()) {
                            throw new InterruptedException();
                        }
                        out.write(buffer, 0, count);
                        digest.update(buffer, 0, count);
                        offset += count;
                        // Stops as soon as the stream exceeds the expected size instead of filling
                        // storage with an oversized body.
                        if (offset > entry.size) {
                            throw new IOException(entry.name + " is larger than announced");
                        }
                        // Progress is reported roughly every 8 MiB (8 << 20 = 8388608 bytes) to
                        // limit callback traffic.
                        if (offset - reported >= 8 << 20) {
                            progress.update(done + offset, total, entry.name);
                            reported = offset;
                        }
                    }
                }
            } finally {
                connection.disconnect();
            }
        }
        String hash = hex(digest.digest());
        // A short body or wrong hash deletes the .part file, so the next attempt starts clean
        // rather than resuming bad bytes.
        if (offset != entry.size || !hash.equals(entry.sha256)) {
            part.delete();
            throw new IOException(entry.name + " failed verification, please retry");
        }
        // The old file is deleted first because renameTo onto an existing file may fail.
        target.delete();
        if (!part.renameTo(target)) {
            throw new IOException("cannot replace " + entry.name);
        }
    }

    /**
     * With a digest supplied, only feeds it and returns null; otherwise hashes the file alone and
     * returns lowercase hex. Progress fires every 64 MiB, offset by done.
     */
    private String hashFile(File file, MessageDigest digest, long done, long total,
                            Progress progress, String name) throws Exception {
        MessageDigest current = digest != null ? digest : MessageDigest.getInstance("SHA-256");
        byte[] buffer = new byte[1024 * 1024];
        long read = 0;
        long reported = 0;
        try (InputStream in = new FileInputStream(file)) {
            int count;
            while ((count = in.read(buffer)) != -1) {
                current.update(buffer, 0, count);
                read += count;
                if (read - reported >= 64L << 20) {
                    progress.update(done + read, total, name);
                    reported = read;
                }
            }
        }
        return digest != null ? null : hex(current.digest());
    }

    /** Verify/repair placeholder GRFs and GRF.INI immediately before launch. */
    void prepareLaunch(Plan plan) throws Exception {
        // Downloaded archives are not rehashed here; only placeholders and GRF.INI are restored if
        // something altered them since sync.
        for (Entry entry : plan.entries) {
            File file = new File(directory, entry.name);
            if (entry.isPlaceholder() && !Arrays.equals(EMPTY_GRF, readOrNull(file))) {
                writeAtomically(file, EMPTY_GRF);
            }
        }
        File grfIni = new File(directory, "GRF.INI");
        if (!Arrays.equals(plan.grfIni, readOrNull(grfIni))) {
            writeAtomically(grfIni, plan.grfIni);
            clearCaches();
        }
    }

    /**
     * Deletion failures, including absent files, are ignored.
     */
    void clearCaches() {
        for (String name : CACHES) {
            new File(directory, name).delete();
        }
    }

    /**
     * A missing, oversized or unparsable state file yields an empty object, which makes plan treat
     * every archive as missing.
     */
    private JSONObject readState() {
        try {
            byte[] bytes = readOrNull(new File(directory, STATE_FILE));
            return bytes == null ? new JSONObject() : new JSONObject(new String(bytes, StandardCharsets.UTF_8));
        } catch (Exception error) {
            return new JSONObject();
        }
    }

    private void writeState(JSONObject state) throws IOException {
        writeAtomically(new File(directory, STATE_FILE),
                state.toString().getBytes(StandardCharsets.UTF_8));
    }

    /**
     * Writes a sibling ".tmp" file, deletes the target, then renames; a failed rename throws and
     * leaves the target absent.
     */
    static void writeAtomically(File target, byte[] bytes) throws IOException {
        File temp = new File(target.getPath() + ".tmp");
        try (OutputStream out = new FileOutputStream(temp)) {
            out.write(bytes);
        }
        target.delete();
        if (!temp.renameTo(target)) {
            throw new IOException("cannot write " + target.getName());
        }
    }

    /**
     * Returns null for non-files, files over 16 MiB and read errors, so callers treat those as
     * "contents differ" and rewrite.
     */
    static byte[] readOrNull(File file) {
        if (!file.isFile() || file.length() > 16 * 1024 * 1024) {
            return null;
        }
        try (InputStream in = new FileInputStream(file);
             ByteArrayOutputStream out = new ByteArrayOutputStream()) {
            byte[] buffer = new byte[64 * 1024];
            int count;
            while ((count = in.read(buffer)) != -1) {
                out.write(buffer, 0, count);
            }
            return out.toByteArray();
        } catch (IOException error) {
            return null;
        }
    }

    /**
     * Reads the whole body into memory, suitable only for small catalog, index and GRF.INI files;
     * any status but 200 throws with the URL's last segment.
     */
    private byte[] fetch(String url) throws IOException {
        HttpURLConnection connection = api.openArtifact(url);
        try {
            connection.setConnectTimeout(15000);
            connection.setReadTimeout(30000);
            connection.setUseCaches(false);
            int status = LauncherApi.artifactStatus(connection);
            if (status != HttpURLConnection.HTTP_OK) {
                throw new IOException(
                        url.substring(url.lastIndexOf('/') + 1) + ": HTTP " + status);
            }
            try (InputStream in = connection.getInputStream();
                 ByteArrayOutputStream out = new ByteArrayOutputStream()) {
                byte[] buffer = new byte[65536];
                int count;
                while ((count = in.read(buffer)) != -1) {
                    out.write(buffer, 0, count);
                }
                return out.toByteArray();
            }
        } finally {
            connection.disconnect();
        }
    }

    /**
     * Depth-first, so directories are emptied before their own delete is attempted; a plain file
     * simply gets deleted.
     */
    private static void deleteRecursively(File target) {
        File[] children = target.listFiles();
        if (children != null) {
            for (File child : children) {
                deleteRecursively(child);
            }
        }
        target.delete();
    }

    static String sha256(byte[] bytes) throws Exception {
        return hex(MessageDigest.getInstance("SHA-256").digest(bytes));
    }

    /**
     * Two lowercase hex digits per byte; Formatter treats a negative byte as unsigned, so -1
     * becomes "ff".
     */
    static String hex(byte[] digest) {
        StringBuilder builder = new StringBuilder();
        for (byte value : digest) {
            builder.append(String.format(Locale.ROOT, "%02x", value));
        }
        return builder.toString();
    }

    /**
     * Uses decimal units, e.g. 1_500_000 gives "1.5 MB" and 999 gives "0 KB".
     */
    static String formatBytes(long bytes) {
        if (bytes >= 1_000_000_000L) {
            return String.format(Locale.ROOT, "%.2f GB", bytes / 1_000_000_000.0);
        }
        if (bytes >= 1_000_000L) {
            return String.format(Locale.ROOT, "%.1f MB", bytes / 1_000_000.0);
        }
        return String.format(Locale.ROOT, "%d KB", bytes / 1_000);
    }

    /** 62 bytes: GRF header with version 0x200 and file-table offset 0,
     *  followed by an empty compressed file table. */
    private static byte[] emptyGrf() {
        // The array starts zeroed, so every byte not set below, including the magic's terminator
        // and the offset 50 field, stays zero.
        byte[] bytes = new byte[62];
        byte[] magic = "Master of Magic".getBytes(StandardCharsets.US_ASCII);
        System.arraycopy(magic, 0, bytes, 0, magic.length);
        for (int i = 0; i < 14; i++) {
            bytes[16 + i] = (byte) (i + 1);
        }
        putInt(bytes, 30, 0);
        putInt(bytes, 34, 0);
        putInt(bytes, 38, 7);
        putInt(bytes, 42, 0x200);
        putInt(bytes, 46, 8);
        putInt(bytes, 50, 0);
        byte[] table = {0x78, (byte) 0x9C, 0x03, 0x00, 0x00, 0x00, 0x00, 0x01};
        System.arraycopy(table, 0, bytes, 54, table.length);
        return bytes;
    }

    /**
     * Stores value in little-endian order, lowest byte first.
     */
    private static void putInt(byte[] bytes, int offset, int value) {
        bytes[offset] = (byte) value;
        bytes[offset + 1] = (byte) (value >> 8);
        bytes[offset + 2] = (byte) (value >> 16);
        bytes[offset + 3] = (byte) (value >> 24);
    }
}
