/*
 * Receives raw text from the incoming SQS queue, parses it as IncomingMessage JSON and stores it
 * as a SchedulerData record for the Scheduler to release later. Malformed JSON or a bad release
 * timestamp is logged and the message is dropped. The bean is not created when the test profile is
 * active.
 */
package de.caltatec.suu.scheduler.sqs

import com.fasterxml.jackson.core.JsonProcessingException
import com.fasterxml.jackson.module.kotlin.jacksonObjectMapper
import com.fasterxml.jackson.module.kotlin.readValue
import de.caltatec.suu.scheduler.repository.SchedulerDataRepository
import org.slf4j.LoggerFactory
import org.springframework.cloud.aws.messaging.listener.SqsMessageDeletionPolicy
import org.springframework.cloud.aws.messaging.listener.annotation.SqsListener
import org.springframework.context.annotation.Profile
import org.springframework.scheduling.annotation.EnableAsync
import org.springframework.stereotype.Component
import java.time.format.DateTimeParseException

@Component
@EnableAsync
@Profile("!test")
class IncomingSqsListener(private val schedulerDataRepository: SchedulerDataRepository) {

    companion object {
        /**
         * Property key given as the listener's queue name. SchedulerIncomingMessageHandler
         * replaces it with its own configured uri for this class.
         */
        const val SCHEDULER_IN_COMING_SQS_URL = "vcap.services.final_data_sqs.credentials.uri"
        private val logger = LoggerFactory.getLogger(IncomingSqsListener::class.java)
        private val objectMapper = jacksonObjectMapper()
    }

    /**
     * With ON_SUCCESS the message leaves the queue only if this returns normally, so caught
     * JSON and release timestamp parse errors drop the message and any other exception leaves it
     * for redelivery.
     */
    @SqsListener(SCHEDULER_IN_COMING_SQS_URL, deletionPolicy = SqsMessageDeletionPolicy.ON_SUCCESS)
    fun listener(message: String) {
        try {
            logger.info("Received {}", message)
            val incomingMsg = objectMapper.readValue<IncomingMessage>(message)
            // saveAndFlush writes the row before the method returns, so the message leaves the
            // queue only after the record has been stored.
            schedulerDataRepository.saveAndFlush(incomingMsg.domain())
        } catch (e: JsonProcessingException) {
            logger.error("Invalid Message: $message", e)
        } catch (e: DateTimeParseException) {
            logger.error("Invalid Message: $message", e)
        }
    }
}
