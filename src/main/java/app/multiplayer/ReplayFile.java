/*
 * Stores a game's turn history in a binary replay file named <gameId>.json in the replays
 * directory. The file starts with a header: four longs (first turn index, last turn index, offset
 * of the last entry, update time), an enabled flag, a replay id, the game id, name and map name as
 * UTF strings, and three 2048-byte slots, the first holding save data. Turn states follow as UTF
 * strings. When the replay id is 1, each entry is encrypted with a key built from the update time,
 * game id, map name and the entry's own file offset. appendTurnStates writes entries, readReplay
 * reads them a page at a time, ReplayEntry reads only the header, and clearAll and trimToSize
 * delete replays whose enabled flag is false.
 */
package app.multiplayer;

import android.text.TextUtils;

import com.obsabex.landrulemodel.types.GameState;
import com.obsabex.landrulemodel.types.turnstate.TurnState;

import java.io.EOFException;
import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.ByteBuffer;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import app.core.StorageDirs;
import app.map.CryptoUtil;
import app.map.Logger;
import json.JsonException;
import json.JsonObject;

public class ReplayFile {
    private static final String TAG;
    private String gameId;

    public ReplayFile(String gameId) {
        this.gameId = gameId;
    }

    /**
     * States with no turn states are ignored. Any failure, including one from the file or the
     * cipher, is logged and not rethrown.
     */
    public static void appendTurnStates(GameState state) {
        if(state != null && state.getTurnStates() != null && state.getTurnStates().size() >= 1) {
            String gameId = state.getGameId();

            try {
                ReplayFile replayFile = new ReplayFile(gameId);
                replayFile.writeReplay(state);
            } catch (Exception ex) {
                Logger.error(TAG, "Error adding turnstates to game replay.", ex);
            }

        }
    }

    /**
     * Header values keep their new-file defaults (0, -1, -1, current time, replay id 1) only when
     * the file is empty.
     */
    private void writeReplay(GameState state) throws IOException, NoSuchAlgorithmException, JsonException {
        RandomAccessFile raf = new RandomAccessFile(this.getFile(), "rw");
        raf.seek(0L);
        long firstTurnIndex = 0L;
        long lastTurnIndex = -1L;
        long lastPosition = -1L;
        long updateTime = System.currentTimeMillis();
        long replayId = 1L;
        // For an existing file, the stored update time and replay id are read back, because they
        // feed the entry keys and must match what earlier entries used.
        if(raf.length() > 0L) {
            firstTurnIndex = raf.readLong();
            lastTurnIndex = raf.readLong();
            lastPosition = raf.readLong();
            updateTime = raf.readLong();
            raf.readBoolean();
            replayId = raf.readLong();
        } else {
            raf.writeLong(0L);
            raf.writeLong(-1L);
            raf.writeLong(-1L);
            raf.writeLong(updateTime);
            raf.writeBoolean(false);
            raf.writeLong(1L);
            // writeUTF throws NullPointerException on a null game id, name or map name;
            // appendTurnStates catches and logs it.
            raf.writeUTF(state.getGameId());
            raf.writeUTF(state.getGameName());
            raf.writeUTF(state.getMapName());
            // Reserves the three fixed slots. A null value is written as a zero length followed by
            // zeros, so setSaveData can later overwrite the first slot in place.
            ReplayIo.writeString(raf, (String)null, 2048);
            ReplayIo.writeString(raf, (String)null, 2048);
            ReplayIo.writeString(raf, (String)null, 2048);
        }

        raf.seek(raf.length());
        List turnStates = state.getTurnStates();
        int count = turnStates.size();

        for(int i = 0; i < count; ++i) {
            TurnState ts = (TurnState)turnStates.get(i);
            if(isValid(ts)) {
                // When the first state of the batch has the same index as the last stored entry,
                // it is rewritten at lastPosition instead of appended. The key uses that same
                // offset, so the reader can still decrypt it.
                if(i == 0 && ts.getTurnStateIndex() == lastTurnIndex) {
                    lastTurnIndex = ts.getTurnStateIndex();
                    raf.seek(lastPosition);
                    raf.writeUTF(this.encodeTurnState(replayId, raf.getFilePointer(), updateTime, state.getGameId(), state.getMapName(), ts));
                } else if(ts.getTurnStateIndex() > lastTurnIndex) {
                    lastPosition = raf.getFilePointer();
                    lastTurnIndex = ts.getTurnStateIndex();
                    raf.writeUTF(this.encodeTurnState(replayId, raf.getFilePointer(), updateTime, state.getGameId(), state.getMapName(), ts));
                }
            }
        }

        // Only the first three header longs are rewritten. The update time, flag, replay id and
        // strings stay as first written.
        raf.seek(0L);
        raf.writeLong(firstTurnIndex);
        raf.writeLong(lastTurnIndex);
        raf.writeLong(lastPosition);
        raf.close();
    }

    /**
     * Decrypts despite its name. When replayId is 1 it rebuilds the key that encodeTurnState used
     * for the same offset and decrypts data. Any other id returns data unchanged.
     */
    private final String encodeTurnString(long replayId, long position, long updateTime, String gamId, String mapName, String data) throws NoSuchAlgorithmException {
        if(replayId == 1L) {
            byte[] key = this.makeKeyBytes(updateTime, gamId, mapName);
            byte[] iv = this.makeKeyBytesWithIndex(updateTime, gamId, mapName, position);
            key = CryptoUtil.sha256(key, iv);
            return CryptoUtil.decryptString(key, data);
        } else {
            return data;
        }
    }

    /**
     * The boolean result of delete is ignored.
     */
    public static void deleteFile(String path) {
        File f = new File(path);
        f.delete();
    }

    /**
     * Deletes each replay whose header flag is false, then tries to remove the directory.
     * File.delete removes a directory only when it is empty, so one still holding enabled replays
     * stays. A file whose header cannot be read yields an entry with enabled false, so it is
     * deleted too.
     */
    public static void clearAll() {
        File dir = new File(StorageDirs.getInstance().getReplaysDir().getAbsolutePath());
        if(dir.exists()) {
            File[] files = dir.listFiles();
            if(files != null) {
                int count = files.length;

                for(int i = 0; i < count; ++i) {
                    File f = files[i];
                    ReplayFile.ReplayEntry replayEntry = new ReplayFile.ReplayEntry(f);
                    if(!replayEntry.isEnabled()) {
                        f.delete();
                    }
                }
            }

            dir.delete();
        }

    }

    /**
     * Serializes the turn state to JSON text and, when replayId is 1, encrypts it. The key
     * combines makeKeyBytes and makeKeyBytesWithIndex through CryptoUtil.sha256. position must be
     * the offset the entry is written at, because readTurnStates rebuilds the key from the offset
     * it reads at.
     */
    private final String encodeTurnState(long replayId, long position, long updateTime, String gamId, String mapName, TurnState data) throws NoSuchAlgorithmException, JsonException {
        if(replayId == 1L) {
            byte[] key = this.makeKeyBytes(updateTime, gamId, mapName);
            byte[] iv = this.makeKeyBytesWithIndex(updateTime, gamId, mapName, position);
            key = CryptoUtil.sha256(key, iv);
            return CryptoUtil.encryptString(key, data.toJson().toString());
        } else {
            return data.toJson().toString();
        }
    }

    private File getFile() {
        StorageDirs dirs = StorageDirs.getInstance();
        return new File(dirs.getReplaysDir().getAbsolutePath(), this.gameId + ".json");
    }

    public static boolean exists(String gameId) {
        ReplayFile rf = new ReplayFile(gameId);
        return rf.getFile().exists();
    }

    /**
     * writeReplay skips null turn states.
     */
    public static boolean isValid(TurnState ts) {
        return ts != null;
    }

    /**
     * Builds the reversed decimal update time, then the game id, then the reversed map name, as
     * bytes in the platform charset. For example, time 1234, game "g7" and map "Ab" give
     * "4321g7bA".
     */
    private final byte[] makeKeyBytes(long updateTime, String gamId, String mapName) {
        StringBuilder sb1 = new StringBuilder(mapName);
        long val = updateTime;
        StringBuilder sb2 = new StringBuilder();
        sb2.append(val);
        sb2 = sb2.reverse();
        sb2.append(gamId);
        sb2.append(sb1.reverse());
        return sb2.toString().getBytes();
    }

    /**
     * Sums the sizes of all files in the replay directory. If the total is above maxSize, it
     * deletes non-enabled replays, oldest update time first, until the total drops below maxSize.
     * Enabled replays are never deleted, so the total can stay above the limit. For example, with
     * a limit of 100 and disabled files of 60 (older) and 50: the total 110 is too large, deleting
     * the 60 leaves 50, and the loop stops.
     */
    public static void trimToSize(long maxSize) {
        File replaysDir = new File(StorageDirs.getInstance().getReplaysDir().getAbsolutePath());
        if(replaysDir.exists()) {
            File[] files = replaysDir.listFiles();
            if(files == null) {
                return;
            }

            List replays = new ArrayList();
            Map fileMap = new HashMap();
            long totalSize = 0L;

            for(int i = 0; i < files.length; ++i) {
                totalSize += files[i].length();
                ReplayFile.ReplayEntry r = new ReplayFile.ReplayEntry(files[i]);
                replays.add(r);
                // Keyed by absolute path, so each sorted entry can find the File it was read from.
                fileMap.put(r.getPath(), files[i]);
            }

            if(totalSize <= maxSize) {
                return;
            }

            sortByTime(replays);
            Iterator replayIterator = replays.iterator();

            while(replayIterator.hasNext()) {
                ReplayFile.ReplayEntry entry = (ReplayFile.ReplayEntry)replayIterator.next();
                if(!entry.isEnabled()) {
                    File elem = (File)fileMap.get(entry.getPath());
                    totalSize -= elem.length();
                    elem.delete();
                    if(totalSize < maxSize) {
                        return;
                    }
                }
            }
        }

    }

    /**
     * Builds the reversed map name, the position, the reversed game id and the update time. For
     * example, map "Ab", position 500, game "g7" and time 1234 give "bA5007g1234".
     */
    private final byte[] makeKeyBytesWithIndex(long updateTime, String gamId, String mapName, long position) {
        StringBuilder sb1 = new StringBuilder(gamId);
        long val = position;
        long val2 = updateTime;
        StringBuilder sb2 = new StringBuilder();
        sb2.append(mapName);
        sb2 = sb2.reverse();
        sb2.append(val);
        sb2.append(sb1.reverse());
        sb2.append(val2);
        return sb2.toString().getBytes();
    }

    /**
     * Sorts ascending by update time, oldest first; equal times compare as 0.
     */
    public static final void sortByTime(List<ReplayEntry> replays) {
        Collections.sort(replays, new Comparator<ReplayEntry>() {
            public int compare(ReplayEntry lhs, ReplayEntry rhs) {
                if(lhs.getUpdateTime() < rhs.getUpdateTime()) {
                    return -1;
                } else {
                    return lhs.getUpdateTime() > rhs.getUpdateTime()?1:0;
                }
            }
        });
    }

    /**
     * Reads up to numTurnStates entries into a new GameState that carries the header's id, name
     * and map. Reading starts at startPos, or right after the fixed slots when startPos is 0 or
     * less. The returned position is the offset after the last entry parsed; passing it back as
     * startPos gets the next page. Reaching end of file ends the read quietly with what was
     * gathered.
     */
    private ReplayFile.ReplayPosition readTurnStates(int numTurnStates, long startPos) throws IOException, NoSuchAlgorithmException, JsonException {
        ReplayFile.ReplayPosition jObj = new ReplayFile.ReplayPosition();
        RandomAccessFile raf = new RandomAccessFile(this.getFile(), "rw");

        try {
            raf.readLong();
            raf.readLong();
            raf.readLong();
            long updateTime = raf.readLong();
            raf.readBoolean();
            raf.readLong();
            String gameId = raf.readUTF();
            String gameName = raf.readUTF();
            String mapName = raf.readUTF();
            GameState state = new GameState(gameId, gameName, mapName);
            jObj.setState(state);
            // startPos must be an entry boundary returned by an earlier read, since each key
            // depends on the entry's offset. The header length varies with its three strings,
            // which is why 0 means "start after the header".
            if(startPos > 0L) {
                raf.seek(startPos);
                jObj.setPosition(startPos);
            } else {
                // Skips the save-data slot and the two extra slots.
                ReplayIo.readString(raf, 2048);
                ReplayIo.readString(raf, 2048);
                ReplayIo.readString(raf, 2048);
            }

            for(int i = 0; i < numTurnStates; ++i) {
                // the key position is the file pointer before the entry is read
                String data = this.encodeTurnString(1L, raf.getFilePointer(), updateTime, state.getGameId(), state.getMapName(), raf.readUTF());
                // Entries are always decrypted here as replay id 1, whatever id the header holds.
                // A null result ends the page.
                if(data == null) {
                    break;
                }

                JsonObject jo = new JsonObject(data);
                TurnState ts = TurnState.factory(jo);
                state.getTurnStates().add(ts);
                // Updated after each parsed entry, so a failure on a later entry still leaves a
                // valid resume offset.
                jObj.setPosition(raf.getFilePointer());
            }
        } catch (EOFException endOfFile) {
            ;
        } finally {
            raf.close();
        }

        return jObj;
    }

    public static ReplayFile.ReplayPosition readReplay(String gameId, int numTurnStates, long startPos) throws IOException, NoSuchAlgorithmException, JsonException {
        ReplayFile rf = new ReplayFile(gameId);
        return rf.readTurnStates(numTurnStates, startPos);
    }

    /**
     * Skips the four header longs (32 bytes) and overwrites the flag byte in place. The entry is
     * updated only after the write succeeds.
     */
    public static void setEnabled(ReplayFile.ReplayEntry replayEntry, boolean enabled) throws IOException {
        RandomAccessFile raf = null;

        try {
            raf = new RandomAccessFile(new File(replayEntry.getPath()), "rw");
            raf.readLong();
            raf.readLong();
            raf.readLong();
            raf.readLong();
            raf.writeBoolean(enabled);
            replayEntry.setEnabled(enabled);
        } finally {
            if(raf != null) {
                try {
                    raf.close();
                } catch (Exception closeEx) {
                    ;
                }
            }

        }

    }

    /**
     * Walks past the header fields to the first fixed slot and overwrites it. A value longer than
     * 2044 UTF-8 bytes makes writeString throw before writing, so the file and entry stay
     * unchanged.
     */
    public static void setSaveData(ReplayFile.ReplayEntry replayEntry, String saveData) throws IOException {
        RandomAccessFile raf = null;

        try {
            raf = new RandomAccessFile(new File(replayEntry.getPath()), "rw");
            raf.readLong();
            raf.readLong();
            raf.readLong();
            raf.readLong();
            raf.readBoolean();
            raf.readLong();
            raf.readUTF();
            raf.readUTF();
            raf.readUTF();
            ReplayIo.writeString(raf, saveData, 2048);
            replayEntry.setSaveData(saveData);
        } finally {
            if(raf != null) {
                try {
                    raf.close();
                } catch (Exception closeEx) {
                    ;
                }
            }

        }

    }

    static {
        TAG = ReplayFile.class.getSimpleName();
    }

    /**
     * Fixed-size string slots: a 4-byte big-endian length, then the UTF-8 bytes, padded with zeros
     * to maxBufferSize.
     */
    private abstract static class ReplayIo {
        /**
         * ByteBuffer is big-endian by default, so this reads the first four bytes as the length.
         */
        public static final int readInt(byte[] bytes) {
            ByteBuffer wrapped = ByteBuffer.wrap(bytes);
            int i = wrapped.getInt();
            return i;
        }

        public static final void writeInt(byte[] bytes, int i) {
            ByteBuffer b = ByteBuffer.allocate(4);
            b.putInt(i);
            byte[] result = b.array();
            bytes[0] = result[0];
            bytes[1] = result[1];
            bytes[2] = result[2];
            bytes[3] = result[3];
        }

        /**
         * Always consumes maxBufferSize bytes, so the file pointer lands on the next slot. For
         * example, a prefix of 00 00 00 05 decodes five bytes from index 4. A length of 0 or less
         * gives "".
         */
        public static final String readString(RandomAccessFile f, int maxBufferSize) throws IOException {
            byte[] buff = new byte[maxBufferSize];
            f.readFully(buff);
            int len = readInt(buff);
            if(len > 0) {
                String s = new String(buff, 4, len, "utf-8");
                return s;
            } else {
                return "";
            }
        }

        /**
         * Null and empty strings are written with length 0. The whole buffer is written either
         * way, so the slot size stays fixed.
         */
        public static final void writeString(RandomAccessFile f, String s, int maxBufferSize) throws IOException {
            byte[] buff = new byte[maxBufferSize];
            if(!TextUtils.isEmpty(s)) {
                byte[] bytes = s.getBytes("utf-8");
                writeInt(buff, bytes.length);

                for(int i = 0; i < bytes.length; ++i) {
                    buff[i + 4] = bytes[i];
                }
            } else {
                // Only the length prefix is set here; the rest of the new array is already zero.
                buff[3] = 0;
                buff[2] = 0;
                buff[1] = 0;
                buff[0] = 0;
            }

            f.write(buff);
        }
    }

    /**
     * Pairs the state gathered by a read with the file offset to resume from.
     */
    public static final class ReplayPosition {
        private long position;
        private GameState state;

        public ReplayPosition() {
            // Holds a GameState with null fields until readTurnStates sets the one built from the
            // header.
            this.state = new GameState((String)null, (String)null, (String)null);
        }

        private void setPosition(long position) {
            this.position = position;
        }

        public GameState getState() {
            return this.state;
        }

        public long getPosition() {
            return this.position;
        }

        public void setState(GameState state) {
            this.state = state;
        }

    }

    /**
     * Snapshot of a replay's header, plus the file's path, modification time and size. The
     * constructor reads the header only, not the turn entries.
     */
    public static class ReplayEntry {
        private String path;
        private long lastModified;
        private long size;
        private long firstTurnIndex;
        private long lastTurnIndex;
        private long lastPosition;
        private long updateTime;
        private boolean enabled;
        private long replayId;
        private String gameId;
        private String gameName;
        private String mapName;
        private String saveData;
        private String extraData1;
        private String extraData2;

        public ReplayEntry(File file) {
            this.path = file.getAbsolutePath();
            this.lastModified = file.lastModified();
            this.size = file.length();
            RandomAccessFile raf = null;

            try {
                raf = new RandomAccessFile(file, "r");
                this.firstTurnIndex = raf.readLong();
                this.lastTurnIndex = raf.readLong();
                this.lastPosition = raf.readLong();
                this.updateTime = raf.readLong();
                this.enabled = raf.readBoolean();
                this.replayId = raf.readLong();
                this.gameId = raf.readUTF();
                this.gameName = raf.readUTF();
                this.mapName = raf.readUTF();
                this.saveData = ReplayFile.ReplayIo.readString(raf, 2048);
                this.extraData1 = ReplayFile.ReplayIo.readString(raf, 2048);
                this.extraData2 = ReplayFile.ReplayIo.readString(raf, 2048);
            } catch (Exception ex) {
                ;
            } finally {
                if(raf != null) {
                    try {
                        raf.close();
                    } catch (Exception closeEx) {
                        ;
                    }
                }

            }

        }

        /**
         * Private setters keep the entry in step with the file after setEnabled or setSaveData
         * writes it.
         */
        private void setEnabled(boolean enabled) {
            this.enabled = enabled;
        }

        private void setSaveData(String saveData) {
            this.saveData = saveData;
        }

        public long getUpdateTime() {
            return this.updateTime;
        }

        public String getGameId() {
            return this.gameId;
        }

        public String getGameName() {
            return this.gameName;
        }

        /**
         * Returns the file's modification time.
         */
        public long getLastModified() {
            return this.lastModified;
        }

        public String getMapName() {
            return this.mapName;
        }

        public String getPath() {
            return this.path;
        }

        public String getSaveData() {
            return this.saveData;
        }

        public boolean isEnabled() {
            return this.enabled;
        }
    }
}
