@file:JvmName("SchedulerKt")

package de.caltatec.suu.scheduler.service

import de.caltatec.suu.scheduler.model.SchedulerData

/**
 * Maps a [SchedulerData] to an (external) [OutgoingMessage]
 *
 * @return POJO [OutgoingMessage]
 */
internal fun SchedulerData.toOutgoingMessage(): OutgoingMessage {
    // Metadata is forwarded as stored, without being serialised again.
    return OutgoingMessage(this.finalDataPath, this.metadata)
}
