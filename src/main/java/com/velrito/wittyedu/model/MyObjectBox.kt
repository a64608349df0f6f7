/*
 * Describes the Notice and Upload tables to ObjectBox as a binary model and hands out one open
 * store for it. AppBoxStore.get opens the store through MyObjectBox.builder, which pairs that
 * model with the Notice_ and Upload_ entity infos. The store is cached together with the
 * appContext it was opened for. Because get is synchronized, concurrent callers share that one
 * store, and a call made under a different context closes the cached store before it opens a new
 * one.
 */
package com.velrito.wittyedu.model

import com.velrito.wittyedu.common.ext.appContext
import com.velrito.wittyedu.model.media.Upload_
import com.velrito.wittyedu.model.notice.Notice_
import io.objectbox.BoxStore
import io.objectbox.BoxStoreBuilder
import io.objectbox.ModelBuilder
import io.objectbox.model.EntityFlags
import io.objectbox.model.PropertyFlags
import io.objectbox.model.PropertyType

/**
 * The ObjectBox model of the Notice (entity 11) and Upload (entity 7) tables, for the Notice_/NoticeCursor and
 * Upload_/UploadCursor classes. Property ids and order follow those classes; Notice is read through its
 * all-args constructor, Upload through its no-arg one.
 */
object MyObjectBox {

    @JvmStatic
    fun builder(): BoxStoreBuilder {
        val builder = BoxStoreBuilder(getModel())
        builder.entity(Notice_.__INSTANCE)
        builder.entity(Upload_.__INSTANCE)
        return builder
    }

    private fun getModel(): ByteArray {
        val modelBuilder = ModelBuilder()
        // These name the highest entity, index and relation ids handed out so far, so that
        // anything added later gets a fresh id. Notice's entity id 11 is that highest entity id,
        // and the zeros mean the model has no index and no relation.
        modelBuilder.lastEntityId(11, 6384151744120213011L)
        modelBuilder.lastIndexId(0, 0L)
        modelBuilder.lastRelationId(0, 0L)

        val notice = modelBuilder.entity("Notice")
        // Property 18 (sound) has the highest id. Ids 4, 12 and 14 belong to no listed property,
        // which works because ObjectBox matches properties by id, not by their place in this list.
        notice.id(11, 6384151744120213011L).lastPropertyId(18, 3402905377851237418L)
        // PropertyFlags.ID makes dbId the key ObjectBox assigns, so a put with dbId 0 inserts a
        // new row.
        notice.property("dbId", PropertyType.Long.toInt()).id(1, 8239412874016052201L).flags(PropertyFlags.ID)
        notice.property("id", PropertyType.String.toInt()).id(2, 2731096415808461736L)
        // NOT_NULL is set only on the Long, Int and Bool columns other than the id; the String
        // columns have no flag and may hold null.
        notice.property("createdTime", PropertyType.Long.toInt()).id(3, 5526840281474937502L).flags(PropertyFlags.NOT_NULL)
        notice.property("type", PropertyType.Int.toInt()).id(5, 1935601624766620923L).flags(PropertyFlags.NOT_NULL)
        notice.property("sender", PropertyType.String.toInt()).id(6, 7458120113986573342L)
        notice.property("target", PropertyType.String.toInt()).id(7, 4419862153069710856L)
        notice.property("title", PropertyType.String.toInt()).id(8, 9116427839617543460L)
        notice.property("content", PropertyType.String.toInt()).id(9, 2143778521370519297L)
        notice.property("outTitle", PropertyType.String.toInt()).id(10, 6678323092612617384L)
        notice.property("outContent", PropertyType.String.toInt()).id(11, 1327540661832957235L)
        notice.property("extra", PropertyType.String.toInt()).id(17, 5877136905452284609L)
        notice.property("url", PropertyType.String.toInt()).id(13, 3768123097452311207L)
        notice.property("sound", PropertyType.String.toInt()).id(18, 3402905377851237418L)
        notice.property("flow", PropertyType.String.toInt()).id(15, 7140962585034727095L)
        notice.property("isRead", PropertyType.Bool.toInt()).id(16, 4802214433925361093L).flags(PropertyFlags.NOT_NULL)
        notice.entityDone()

        val upload = modelBuilder.entity("Upload")
        upload.id(7, 2288730718839612431L).lastPropertyId(13, 8871302575493140562L)
        // Every parameter of Upload's constructor has a default, so Kotlin emits the no-arg
        // constructor that this flag relies on.
        upload.flags(EntityFlags.USE_NO_ARG_CONSTRUCTOR)
        upload.property("dbId", PropertyType.Long.toInt()).id(1, 1150463981562276640L).flags(PropertyFlags.ID)
        upload.property("userId", PropertyType.String.toInt()).id(2, 6013458830276331245L)
        upload.property("uuid", PropertyType.String.toInt()).id(3, 3659275120844436612L)
        upload.property("path", PropertyType.String.toInt()).id(4, 7292053356204853518L)
        upload.property("ext", PropertyType.String.toInt()).id(5, 2517894606117062905L)
        upload.property("digest", PropertyType.String.toInt()).id(6, 4986172205613280771L)
        upload.property("uploadServer", PropertyType.String.toInt()).id(7, 8092316475960851624L)
        upload.property("blockCount", PropertyType.Int.toInt()).id(8, 1728362050174428163L).flags(PropertyFlags.NOT_NULL)
        upload.property("currentBlock", PropertyType.Int.toInt()).id(9, 5340918266705377199L).flags(PropertyFlags.NOT_NULL)
        upload.property("url", PropertyType.String.toInt()).id(10, 3190824417053928836L)
        upload.property("fileLength", PropertyType.Long.toInt()).id(11, 6620745089263810547L).flags(PropertyFlags.NOT_NULL)
        upload.property("blockSize", PropertyType.Int.toInt()).id(12, 4471906301729584906L).flags(PropertyFlags.NOT_NULL)
        upload.property("successBlocks", PropertyType.String.toInt()).id(13, 8871302575493140562L)
        upload.entityDone()

        return modelBuilder.build()
    }
}

/**
 * The app's ObjectBox store (Notice and Upload), opened on first use in the app's files dir. It belongs to the
 * running Application: a new one (each Robolectric test has its own) opens its own store.
 */
object AppBoxStore {
    private var store: BoxStore? = null
    private var owner: Any? = null

    @Synchronized
    fun get(): BoxStore {
        val context = appContext
        // The owner is compared by identity: the same Application object gets the cached store
        // back, while any other context closes it first, so at most one store from this object
        // stays open.
        store?.let { if (owner === context) return it else it.close() }
        // The store is built while the lock is held, so two threads calling get at the same time
        // can never open two stores.
        return MyObjectBox.builder().androidContext(context).build().also {
            store = it
            owner = context
        }
    }
}
