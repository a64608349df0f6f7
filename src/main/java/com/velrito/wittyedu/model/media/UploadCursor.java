/*
 * Writes Upload entities into an ObjectBox store. Upload_ supplies the property IDs, which are
 * cached here in static fields, and the nested Factory builds a cursor for each native cursor
 * handle that the store opens within a transaction. put sends the entity's values to the native
 * side in three collect calls. The first call opens the record, the second adds more strings, and
 * the last closes the record, yields the row ID and hands it back to the entity.
 */
package com.velrito.wittyedu.model.media;

import io.objectbox.BoxStore;
import io.objectbox.Cursor;
import io.objectbox.Transaction;
import io.objectbox.annotation.apihint.Internal;
import io.objectbox.internal.CursorFactory;

public final class UploadCursor extends Cursor<Upload> {
    private static final Upload_.UploadIdGetter ID_GETTER = Upload_.__ID_GETTER;

    /**
     * Property IDs are read once from Upload_ so that put can pass plain ints; passing 0 in place
     * of an ID tells a collect call to skip that slot.
     */
    private static final int __ID_userId = Upload_.userId.id;
    private static final int __ID_uuid = Upload_.uuid.id;
    private static final int __ID_path = Upload_.path.id;
    private static final int __ID_ext = Upload_.ext.id;
    private static final int __ID_digest = Upload_.digest.id;
    private static final int __ID_uploadServer = Upload_.uploadServer.id;
    private static final int __ID_blockCount = Upload_.blockCount.id;
    private static final int __ID_currentBlock = Upload_.currentBlock.id;
    private static final int __ID_url = Upload_.url.id;
    private static final int __ID_fileLength = Upload_.fileLength.id;
    private static final int __ID_blockSize = Upload_.blockSize.id;
    private static final int __ID_successBlocks = Upload_.successBlocks.id;

    public UploadCursor(Transaction tx, long cursor, BoxStore boxStore) {
        super(tx, cursor, Upload_.__INSTANCE, boxStore);
    }

    @Override
    public final long getId(Upload entity) {
        // Delegates to the shared getter, which returns the entity's dbId, the same field put
        // fills in.
        return ID_GETTER.getId(entity);
    }

    /**
     * Puts an object into its box.
     *
     * @return The ID of the object within its box.
     */
    @Override
    public final long put(Upload entity) {
        String userId = entity.getUserId();
        // A null string gets ID 0, so the collect call leaves that property out of the record
        // instead of writing a value.
        int __id = userId != null ? __ID_userId : 0;
        String uuid = entity.getUuid();
        int __id2 = uuid != null ? __ID_uuid : 0;
        String path = entity.getPath();
        int __id3 = path != null ? __ID_path : 0;
        String ext = entity.getExt();
        int __id4 = ext != null ? __ID_ext : 0;
        // collect400000 has four string slots, which take the first four strings; PUT_FLAG_FIRST
        // starts a new record, and the key is 0 here because only the final call carries it.
        collect400000(cursor, 0, PUT_FLAG_FIRST, __id, userId, __id2, uuid, __id3, path,
                __id4, ext);
        String digest = entity.getDigest();
        int __id5 = digest != null ? __ID_digest : 0;
        String uploadServer = entity.getUploadServer();
        int __id6 = uploadServer != null ? __ID_uploadServer : 0;
        String url = entity.getUrl();
        int __id7 = url != null ? __ID_url : 0;
        String successBlocks = entity.getSuccessBlocks();
        int __id8 = successBlocks != null ? __ID_successBlocks : 0;
        // Flags of 0 mark a middle call that adds four more strings to the record already opened.
        collect400000(cursor, 0, 0, __id5, digest, __id6, uploadServer, __id7, url, __id8, successBlocks);
        // The four numeric fields fill the long slots, with the int fields widened.
        // PUT_FLAG_COMPLETE ends the record, and a dbId of 0 makes the store assign a new ID.
        long __assignedId = collect004000(cursor, entity.getDbId(), PUT_FLAG_COMPLETE, __ID_fileLength, entity.getFileLength(), __ID_blockCount, entity.getBlockCount(), __ID_currentBlock, entity.getCurrentBlock(), __ID_blockSize, entity.getBlockSize());
        // Writing the ID back means a later put of the same object updates its record instead of
        // adding another.
        entity.setDbId(__assignedId);
        return __assignedId;
    }

    /**
     * Upload_.__CURSOR_FACTORY holds an instance of this class; the store calls createCursor with
     * a native cursor handle for the given transaction.
     */
    @Internal
    static final class Factory implements CursorFactory<Upload> {
        @Override
        public Cursor<Upload> createCursor(Transaction tx, long cursor, BoxStore boxStore) {
            return new UploadCursor(tx, cursor, boxStore);
        }
    }
}
