/*
 * Writes Notice entities into an ObjectBox store using property IDs cached from Notice_. put sends
 * the eleven string fields and three scalar fields in three collect calls. The first call starts
 * the record and the middle one adds more strings. The last call adds the rest along with the row
 * key, completes the record and returns the assigned ID, which is stored back into the entity. The
 * nested Factory builds a cursor for each native cursor handle within a transaction.
 */
package com.velrito.wittyedu.model.notice;

import io.objectbox.BoxStore;
import io.objectbox.Cursor;
import io.objectbox.Transaction;
import io.objectbox.annotation.apihint.Internal;
import io.objectbox.internal.CursorFactory;

public final class NoticeCursor extends Cursor<Notice> {
    private static final Notice_.NoticeIdGetter ID_GETTER = Notice_.__ID_GETTER;

    /**
     * These IDs do not follow ordinal order (type is 5, extra 17, sound 18), so they must be taken
     * from Notice_ rather than counted.
     */
    private static final int __ID_id = Notice_.id.id;
    private static final int __ID_createdTime = Notice_.createdTime.id;
    private static final int __ID_type = Notice_.type.id;
    private static final int __ID_sender = Notice_.sender.id;
    private static final int __ID_target = Notice_.target.id;
    private static final int __ID_title = Notice_.title.id;
    private static final int __ID_content = Notice_.content.id;
    private static final int __ID_outTitle = Notice_.outTitle.id;
    private static final int __ID_outContent = Notice_.outContent.id;
    private static final int __ID_extra = Notice_.extra.id;
    private static final int __ID_url = Notice_.url.id;
    private static final int __ID_sound = Notice_.sound.id;
    private static final int __ID_flow = Notice_.flow.id;
    private static final int __ID_isRead = Notice_.isRead.id;

    public NoticeCursor(Transaction tx, long cursor, BoxStore boxStore) {
        super(tx, cursor, Notice_.__INSTANCE, boxStore);
    }

    @Override
    public final long getId(Notice entity) {
        // Returns dbId through the shared getter; the string id field plays no part in the row
        // key.
        return ID_GETTER.getId(entity);
    }

    /**
     * Puts an object into its box.
     *
     * @return The ID of the object within its box.
     */
    @Override
    public final long put(Notice entity) {
        // The string id is stored as an ordinary property, while dbId alone is passed as the
        // record key in the last call.
        String id = entity.getId();
        // A null string is given ID 0, so its slot is skipped and the property is left out of the
        // record.
        int __id = id != null ? __ID_id : 0;
        String sender = entity.getSender();
        int __id2 = sender != null ? __ID_sender : 0;
        String target = entity.getTarget();
        int __id3 = target != null ? __ID_target : 0;
        String title = entity.getTitle();
        int __id4 = title != null ? __ID_title : 0;
        // PUT_FLAG_FIRST opens the record; the key is 0 because only the closing call carries it.
        collect400000(cursor, 0, PUT_FLAG_FIRST, __id, id, __id2, sender, __id3, target,
                __id4, title);
        String content = entity.getContent();
        int __id5 = content != null ? __ID_content : 0;
        String outTitle = entity.getOutTitle();
        int __id6 = outTitle != null ? __ID_outTitle : 0;
        String outContent = entity.getOutContent();
        int __id7 = outContent != null ? __ID_outContent : 0;
        String extra = entity.getExtra();
        int __id8 = extra != null ? __ID_extra : 0;
        // Flags of 0 mark a middle call adding four more strings to the open record.
        collect400000(cursor, 0, 0, __id5, content, __id6, outTitle, __id7, outContent, __id8, extra);
        String url = entity.getUrl();
        int __id9 = url != null ? __ID_url : 0;
        String sound = entity.getSound();
        int __id10 = sound != null ? __ID_sound : 0;
        String flow = entity.getFlow();
        int __id11 = flow != null ? __ID_flow : 0;
        // collect313311 has three string, one byte-array, three long, three int, one float and one
        // double slot. url, sound and flow fill the strings and the byte-array slot is unused.
        // createdTime, type and isRead take the long slots, with isRead stored as 1 or 0. The ten
        // trailing zeros leave the int, float and double slots empty.
        long __assignedId = collect313311(cursor, entity.getDbId(), PUT_FLAG_COMPLETE, __id9, url, __id10, sound, __id11, flow, 0, null, __ID_createdTime, entity.getCreatedTime(), __ID_type, entity.getType(), __ID_isRead, entity.isRead() ? 1 : 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0);
        // Storing the assigned ID lets a later put of this object update its record instead of
        // adding one.
        entity.setDbId(__assignedId);
        return __assignedId;
    }

    /**
     * Notice_.__CURSOR_FACTORY holds an instance of this class; the store calls createCursor for
     * each native cursor handle.
     */
    @Internal
    static final class Factory implements CursorFactory<Notice> {
        @Override
        public Cursor<Notice> createCursor(Transaction tx, long cursor, BoxStore boxStore) {
            return new NoticeCursor(tx, cursor, boxStore);
        }
    }
}
