/*
 * Polls the repository one second after each previous run finishes and sends every record whose
 * release time has passed to the queue named in that record. It deletes the record only after the
 * send returns. A failure in the send or the delete is logged and the loop moves on. The record
 * then stays in the database and is picked up again on the next run.
 */
package de.caltatec.suu.scheduler.service

import de.caltatec.suu.scheduler.model.SchedulerData
import de.caltatec.suu.scheduler.repository.SchedulerDataRepository
import org.slf4j.LoggerFactory
import org.springframework.beans.factory.annotation.Value
import org.springframework.cloud.aws.messaging.core.QueueMessagingTemplate
import org.springframework.scheduling.annotation.Scheduled
import org.springframework.stereotype.Service
import java.time.LocalDateTime

/**
 * The Scheduler retrieves all messages from the database whose release time
 * is less than or equal to the current timestamp and puts them
 * on the queue specified in the [SchedulerData.dispatcherSqs]
 *
 */
@Service
class Scheduler(
        @Value("\${scheduler.enabled}") var isEnabled: Boolean,
        val dataRepository: SchedulerDataRepository,
        val queueTemplate: QueueMessagingTemplate) {

    companion object {
        private val logger = LoggerFactory.getLogger(Scheduler::class.java)
    }

    @Scheduled(fixedDelay = 1000)
    fun run() {

        // The environment variable overrides the injected property on every run. When it is unset
        // the scheduler runs, and any value other than "true" (case-insensitive) disables it.
        isEnabled = System.getenv("SCHEDULER_ENABLED")?.toBoolean() ?: true

        if (isEnabled) {
            // One timestamp is taken up front so the query and both log lines refer to the same
            // cut-off.
            val searchTimeStamp = LocalDateTime.now()
            val recordsInDB = dataRepository.findByReleaseTimeLessThanEqual(searchTimeStamp)

            logger.info("Found {}, records with release_timestamp <= {}", recordsInDB.size, searchTimeStamp)

            for (schedulerData in recordsInDB) {

                try {
                    queueTemplate.convertAndSend(schedulerData.dispatcherSqs, schedulerData.toOutgoingMessage())
                    logger.debug("Published SchedulerData on  {}", schedulerData.dispatcherSqs)
                    // Deletion follows the send, so a record is removed only after convertAndSend
                    // returned without throwing.
                    dataRepository.deleteById(schedulerData.id)

                } catch (e: Exception) {
                    logger.error("Problem while publishing the SchedulerData:{} on {}",
                            schedulerData.id, schedulerData.dispatcherSqs, e)

                }
            }
            logger.info("Finished sending {}, records with release_timestamp <= {} on SQS", recordsInDB.size, searchTimeStamp)

        } else {
            logger.info("{} is disabled. Environment Variable:SCHEDULER_ENABLED is set to false ", Scheduler::class.java)

        }
    }

}

/**
 * Maps a [SchedulerData] to an (external) [OutgoingMessage]
 *
 * @return POJO [OutgoingMessage]
 */
internal fun SchedulerData.toOutgoingMessage(): OutgoingMessage {
    // Only the data path and metadata text are carried over; the id, queue name and release time
    // stay behind.
    return OutgoingMessage(this.finalDataPath, this.metadata)
}
