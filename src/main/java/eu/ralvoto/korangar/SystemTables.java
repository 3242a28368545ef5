/*
 * Downloads a patch listing, fetches each listed THOR archive into a cache directory, parses and
 * checks its file table, and writes the decompressed System/ entries into the game directory.
 * Patches are handled in listing order, so a later patch's entry for a path replaces an earlier
 * one in the sources map. A JSON state file maps each mirrored lowercase path to its SHA-256 hash,
 * and comparing it with the new map decides which files to rewrite and which to delete. Cached
 * archives that are no longer listed are removed.
 */
package eu.ralvoto.korangar;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.RandomAccessFile;
import java.net.HttpURLConnection;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.regex.Pattern;
import java.util.zip.CRC32;
import java.util.zip.DataFormatException;
import java.util.zip.Inflater;

import org.json.JSONObject;

/** Mirrors the System/ files carried by THOR patches into the game directory. */
final class SystemTables {
  private static final String INTEGRITY = "data.integrity";
  private static final String CACHE = "patches";
  private static final String STATE_FILE = ".korangar-system.json";
  private static final byte[] MAGIC =
      "ASSF (C) 2007 Aeomin DEV".getBytes(StandardCharsets.US_ASCII);
  /**
   * Caps decompressed entries, compressed file tables and all inflate output at 64 MiB (67,108,864
   * bytes).
   */
  private static final int MAX_ENTRY_SIZE = 64 * 1024 * 1024;
  /**
   * Checked while bytes stream in, so an oversized download stops before it completes.
   */
  private static final long MAX_PATCH_SIZE = 512L * 1024 * 1024;
  private static final int MAX_PATCHES = 4096;
  /**
   * Names must be 1 to 128 letters, digits, dots, underscores or hyphens ending in .thor, so a
   * listed name cannot carry a path separator when it is joined to the cache directory.
   */
  private static final Pattern PATCH_NAME = Pattern.compile("[A-Za-z0-9._-]{1,128}\\.thor");
  private static final Charset WINDOWS_1252 = Charset.forName("windows-1252");

  private final LauncherApi api;
  private final Channel channel;
  private final File directory;

  SystemTables(Channel channel, File directory, LauncherApi api) {
    this.api = api;
    this.channel = channel;
    this.directory = directory;
  }

  /** Mirrors the System/ entries of all listed patches; returns whether any file changed. */
  boolean sync(GameData.Progress progress) throws Exception {
    // ISO-8859-1 maps every byte to one char, so decoding the listing cannot fail on its bytes.
    List<String> patches = patchList(new String(fetch(channel.patchList), StandardCharsets.ISO_8859_1));
    File cache = new File(directory, CACHE);
    cache.mkdirs();
    // Keyed by lowercase path, so entries differing only in case collapse to one; the TreeMap also
    // fixes a sorted write order.
    Map<String, Source> sources = new TreeMap<>();
    // Records the listed names so the cleanup below knows which cache files to keep.
    Set<String> cachedPatches = new HashSet<>();
    int index = 0;
    for (String patch : patches) {
      index++;
      cachedPatches.add(patch);
      File file = new File(cache, patch);
      // A cached archive is reused without downloading; progress is reported only for downloads.
      if (!file.isFile()) {
        progress.update(index, patches.size(), patch);
        download(channel.patchData + patch, file);
      }
      try (RandomAccessFile archive = new RandomAccessFile(file, "r")) {
        List<Entry> entries;
        try {
          entries = entries(archive);
          verify(archive, entries);
        } catch (IOException ioe) {
          archive.close();
          file.delete();
          throw new IOException(patch + ": " + ioe.getMessage() + ", please retry");
        }
        // entries() returns null for archives whose header flags an internal table; such patches
        // contribute nothing.
        if (entries == null) continue;
        for (Entry e : entries) {
          // Archive paths use backslashes, so "System\\itemInfo.lub" becomes "System/itemInfo.lub"
          // and is stored under "system/iteminfo.lub".
          String key = e.path.replace('\\', '/');
          if (key.toLowerCase(Locale.ROOT).startsWith("system/") && safe(key)) {
            // Removed entries are stored too, so a later patch's removal hides an earlier patch's
            // file.
            sources.put(key.toLowerCase(Locale.ROOT), new Source(file, e));
          }
        }
      }
    }
    // Anything not named in the current listing is deleted, including leftover ".thor.part" files.
    File[] staleFiles = cache.listFiles();
    for (File stale : staleFiles == null ? new File[0] : staleFiles) {
      if (!cachedPatches.contains(stale.getName())) stale.delete();
    }
    // An empty state makes every entry count as changed and written.
    JSONObject oldState = readState();
    JSONObject state = new JSONObject();
    boolean changed = false;
    for (Map.Entry<String, Source> item : sources.entrySet()) {
      Entry entry = item.getValue().entry;
      // A removed entry gets no state key, so the loop below deletes the file it mirrored on a
      // previous run.
      if (entry.removed) continue;
      byte[] bytes = read(item.getValue().patch, entry);
      String hash = GameData.hex(MessageDigest.getInstance("SHA-256").digest(bytes));
      File target = target(item.getKey());
      // The length test catches a file changed on disk even when the recorded hash matches; a file
      // deleted by hand reads as length 0, so a non-empty entry is written again.
      if (!hash.equals(oldState.optString(item.getKey())) || target.length() != bytes.length) {
        target.getParentFile().mkdirs();
        GameData.writeAtomically(target, bytes);
        changed = true;
      }
      state.put(item.getKey(), hash);
    }
    // Keys recorded last time but now absent, whether unlisted or removed by a patch, have their
    // targets deleted.
    Iterator<String> old = oldState.keys();
    while (old.hasNext()) {
      String key = old.next();
      if (!state.has(key)) {
        target(key).delete();
        changed = true;
      }
    }
    // The state is written only after every file, so a failure earlier leaves the old state for
    // the next comparison.
    GameData.writeAtomically(new File(directory, STATE_FILE),
                             state.toString().getBytes(StandardCharsets.UTF_8));
    return changed;
  }

  /**
   * Keeps the folder spelled "System/" but the rest lowercase: "system/data/a.txt" maps to
   * directory/System/data/a.txt.
   */
  private File target(String key) {
    return new File(directory, "System/" + key.substring("system/".length()));
  }

  /**
   * Orders patch names by the numeric first field of each "number name" line, ascending; for "12
   * b.thor\n3 a.thor" the result is [a.thor, b.thor]. Lines with fewer than two fields or a first
   * field that is not 1 to 12 digits are skipped, a line repeating a number overrides the earlier
   * one, and a single bad name fails the whole list.
   */
  static List<String> patchList(String listing) throws IOException {
    TreeMap<Long, String> patches = new TreeMap<>();
    for (String line : listing.split("\r?\n")) {
      String[] fields = line.trim().split("\\s+");
      if (fields.length < 2 || !fields[0].matches("\\d{1,12}")) continue;
      if (!PATCH_NAME.matcher(fields[1]).matches()) {
        throw new IOException("unsupported patch name " + fields[1]);
      }
      patches.put(Long.parseLong(fields[0]), fields[1]);
    }
    // Counted after parsing, so only distinct numbers count toward the limit.
    if (patches.size() > MAX_PATCHES) throw new IOException("patch list too long");
    return new ArrayList<>(patches.values());
  }

  /**
   * Rejects empty, "." and ".." segments and any containing ':', so "system/../x" and "system//x"
   * fail; the -1 limit keeps the trailing empty segment, so "system/dir/" fails too.
   */
  private static boolean safe(String path) {
    for (String part : path.split("/", -1)) {
      if (part.isEmpty() || part.equals(".") || part.equals("..") || part.contains(":")) return false;
    }
    return true;
  }

  /**
   * Reads at most the first 552 bytes: signature, a one-byte internal-table flag, four skipped
   * bytes, a two-byte little-endian mode and a length-prefixed field. Mode 0x21 describes one
   * entry inside the header itself; mode 0x30 points to a zlib-compressed file table elsewhere in
   * the archive.
   */
  static List<Entry> entries(RandomAccessFile archive) throws IOException {
    // A file shorter than 552 bytes yields a shorter header, and the signature loop rejects one
    // too short to hold the signature.
    byte[] header = new byte[(int) Math.min(archive.length(), 552L)];
    archive.seek(0);
    archive.readFully(header);
    for (int i = 0; i < MAGIC.length; ++i) {
      if (header.length <= i || header[i] != MAGIC[i]) throw new IOException("not a THOR patch");
    }
    int cursor = MAGIC.length;
    boolean internalTable = header[cursor++] == 1;
    cursor += 4;
    int mode = (header[cursor++] & 0xff) | (header[cursor++] << 8);
    // Skip the length-prefixed field that closes the header.
    int targetSize = header[cursor++] & 0xff;
    cursor += targetSize;
    if (internalTable) return null;
    List<Entry> result = new ArrayList<>();
    if (mode == 0x21) {
      // One byte after the closing field is skipped before the compressed and original sizes; the
      // data starts right after the name, at cursor + 10 + nameSize.
      int compressed = readInt32(header, cursor + 1);
      int original = readInt32(header, cursor + 5);
      int nameSize = header[cursor + 9] & 0xff;
      String path = new String(header, cursor + 10, nameSize, WINDOWS_1252);
      result.add(new Entry(path, false, cursor + 10 + nameSize, compressed, original));
    } else if (mode == 0x30) {
      int compressedSize = readInt32(header, cursor);
      // Masked so offsets of 2^31 or more stay positive.
      long tableOffset = readInt32(header, cursor + 4) & 0xffffffffL;
      if (compressedSize <= 0 || compressedSize > MAX_ENTRY_SIZE
          || compressedSize + tableOffset > archive.length()) {
        throw new IOException("bad file table");
      }
      byte[] compressedTable = new byte[compressedSize];
      archive.seek(tableOffset);
      archive.readFully(compressedTable);
      // The table's decompressed size is unknown, so -1 turns off the size check in inflate().
      byte[] table = inflate(compressedTable, -1);
      int p = 0;
      while (p < table.length) {
        // Each record is a one-byte path length, the path, and a flag byte whose low bit marks
        // removal; kept entries add a four-byte offset, compressed size and original size, so a
        // record spans pathSize + 2 or pathSize + 14 bytes.
        int pathSize = table[p++] & 0xff;
        String path = new String(table, p, pathSize, WINDOWS_1252);
        p += pathSize;
        boolean removed = (table[p++] & 1) == 1;
        long offset = removed ? 0 : readInt32(table, p) & 0xffffffffL;
        int compressed = removed ? 0 : readInt32(table, p + 4);
        int original = removed ? 0 : readInt32(table, p + 8);
        if (!removed) p += 12;
        result.add(new Entry(path, removed, offset, compressed, original));
      }
    } else {
      throw new IOException("unknown THOR mode " + mode);
    }
    // Every kept entry is bounds-checked here so later reads can seek and allocate from its fields
    // directly.
    for (Entry entry : result) {
      if (entry.removed) continue;
      if (entry.compressed < 0 || entry.size < 0 || entry.size > MAX_ENTRY_SIZE
          || entry.offset + entry.compressed > archive.length()) {
        throw new IOException("bad entry " + entry.path);
      }
    }
    return result;
  }

  /**
   * If the archive holds data.integrity, each "path=hex" line names an entry whose decompressed
   * CRC32 must match; "a.txt=0x1A2B3C4D" expects 0x1A2B3C4D. Lines with no '=' or a leading '='
   * are skipped, and an archive without the list passes unchecked.
   */
  private static void verify(RandomAccessFile archive, List<Entry> entries) throws IOException {
    if (entries == null) return;
    Map<String, Entry> byPath = new HashMap<>();
    Entry integrity = null;
    for (Entry entry : entries) {
      // When a path repeats in the table, the last record is the one checked.
      byPath.put(entry.path, entry);
      if (entry.path.equals(INTEGRITY)) integrity = entry;
    }
    if (integrity == null) return;
    for (String line : new String(read(archive, integrity), WINDOWS_1252).split("\r?\n")) {
      int equals = line.indexOf('=');
      if (equals <= 0) continue;
      Entry target = byPath.get(line.substring(0, equals).trim());
      if (target == null || target.removed) throw new IOException("integrity list names a missing entry");
      long expected = Long.parseLong(line.substring(equals + 1).trim().replaceFirst("^0[xX]", ""),
                                    16);
      CRC32 crc = new CRC32();
      crc.update(read(archive, target));
      if (crc.getValue() != expected) throw new IOException("damaged patch");
    }
  }

  private static byte[] read(File file, Entry entry) throws IOException {
    try (RandomAccessFile archive = new RandomAccessFile(file, "r")) {
      return read(archive, entry);
    }
  }

  private static byte[] read(RandomAccessFile archive, Entry entry) throws IOException {
    // A zero compressed size yields an empty array without touching the file.
    if (entry.compressed == 0) return new byte[0];
    byte[] compressed = new byte[entry.compressed];
    archive.seek(entry.offset);
    archive.readFully(compressed);
    return inflate(compressed, entry.size);
  }

  /**
   * An expectedSize of -1 means unknown; otherwise the output must match it exactly, and the
   * buffer starts at that size or four times the input.
   */
  private static byte[] inflate(byte[] input, int expectedSize) throws IOException {
    Inflater inflater = new Inflater();
    inflater.setInput(input);
    ByteArrayOutputStream output = new ByteArrayOutputStream(expectedSize > 0 ? expectedSize : input.length * 4);
    byte[] buffer = new byte[64 * 1024];
    try {
      while (!inflater.finished()) {
        int read = inflater.inflate(buffer);
        // Zero bytes while input or a dictionary is needed means the stream ended before its end
        // marker.
        if (read == 0 && !inflater.finished() && (inflater.needsInput() || inflater.needsDictionary())) {
          throw new IOException("truncated zlib data");
        }
        output.write(buffer, 0, read);
        if (output.size() > MAX_ENTRY_SIZE) throw new IOException("entry too large");
      }
    } catch (DataFormatException corrupt) {
      throw new IOException("bad zlib data");
    } finally {
      // Releases the inflater's native memory on every path, including exceptions.
      inflater.end();
    }
    byte[] decoded = output.toByteArray();
    if (expectedSize >= 0 && decoded.length != expectedSize) throw new IOException("size mismatch");
    return decoded;
  }

  /**
   * Little-endian and signed; callers mask with 0xffffffffL where an unsigned offset is needed.
   */
  private static int readInt32(byte[] bytes, int offset) {
    return (bytes[offset] & 0xff)
        | ((bytes[offset + 1] & 0xff) << 8)
        | ((bytes[offset + 2] & 0xff) << 16)
        | ((bytes[offset + 3] & 0xff) << 24);
  }

  /**
   * For small text resources only: the body is capped at 1 MiB and caches are disabled.
   */
  private byte[] fetch(String url) throws IOException {
    HttpURLConnection connection = api.openArtifact(url);
    try {
      connection.setConnectTimeout(15_000);
      connection.setReadTimeout(30_000);
      connection.setUseCaches(false);
      int status = LauncherApi.artifactStatus(connection);
      if (status != HttpURLConnection.HTTP_OK) throw new IOException(url + ": HTTP " + status);
      try (InputStream input = connection.getInputStream()) {
        ByteArrayOutputStream output = new ByteArrayOutputStream();
        byte[] buffer = new byte[16 * 1024];
        while (true) {
          int read = input.read(buffer);
          if (read == -1) break;
          output.write(buffer, 0, read);
          if (output.size() > 1024 * 1024) throw new IOException(url + " is too large");
        }
        return output.toByteArray();
      }
    } finally {
      connection.disconnect();
    }
  }

  /**
   * Streams into "name.part" and renames only after the whole body arrives, so an interrupted
   * transfer never leaves a partial file under the name the cache loop reuses; interruption is
   * checked after each chunk.
   */
  private void download(String url, File destination) throws Exception {
    File part = new File(destination.getPath() + ".part");
    HttpURLConnection connection = api.openArtifact(url);
    try {
      connection.setConnectTimeout(15_000);
      connection.setReadTimeout(60_000);
      int status = LauncherApi.artifactStatus(connection);
      if (status != HttpURLConnection.HTTP_OK) throw new IOException(destination.getName() + ": HTTP " + status);
      byte[] buffer = new byte[65536];
      try (InputStream input = connection.getInputStream();
           FileOutputStream output = new FileOutputStream(part)) {
        long total = 0;
        while (true) {
          int read = input.read(buffer);
          if (read == -1) break;
          if (Thread.currentThread().isInterrupted()) throw new InterruptedException();
          output.write(buffer, 0, read);
          total += read;
          if (total > MAX_PATCH_SIZE) throw new IOException(destination.getName() + " is too large");
        }
      }
      // The old file is deleted first because File.renameTo onto an existing file depends on the
      // platform.
      destination.delete();
      if (!part.renameTo(destination)) throw new IOException("cannot store " + destination.getName());
    } finally {
      connection.disconnect();
    }
  }

  private JSONObject readState() {
    try {
      byte[] bytes = GameData.readOrNull(new File(directory, STATE_FILE));
      return bytes == null ? new JSONObject() : new JSONObject(new String(bytes, StandardCharsets.UTF_8));
    } catch (Exception ignored) {
      return new JSONObject();
    }
  }

  /**
   * Offset and compressed are positions and lengths within the archive, and size is the
   * decompressed length; removed entries carry zeros.
   */
  private static final class Entry {
    final String path;
    final boolean removed;
    final long offset;
    final int compressed;
    final int size;

    Entry(String path, boolean removed, long offset, int compressed, int size) {
      this.path = path;
      this.removed = removed;
      this.offset = offset;
      this.compressed = compressed;
      this.size = size;
    }
  }

  /**
   * Ties an entry to the archive it came from, so read() reopens the right patch.
   */
  private static final class Source {
    final File patch;
    final Entry entry;

    Source(File patch, Entry entry) {
      this.patch = patch;
      this.entry = entry;
    }
  }
}
