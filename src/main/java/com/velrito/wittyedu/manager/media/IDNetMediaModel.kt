package com.velrito.wittyedu.manager.media

import com.google.gson.annotations.SerializedName

/**
 * NetMediaModel with an id, as lesson courseware has; type 6 carries text.
 */
class IDNetMediaModel : NetMediaModel {
    @SerializedName("_id")
    var id: String = ""

    var text: String? = null

    constructor() : super()

    constructor(media: NetMediaModel) : super(media) {
        if (media is IDNetMediaModel) {
            id = media.id
            text = media.text
        }
    }
}
