/*
 * For methods of IncomingSqsListener, this queue message handler swaps the annotation's queue name
 * for the uri passed to its constructor and keeps the deletion policy. Mappings of other classes
 * pass through unchanged.
 */
package de.caltatec.suu.scheduler.sqs

import org.springframework.cloud.aws.messaging.listener.QueueMessageHandler
import org.springframework.messaging.converter.MessageConverter
import java.lang.reflect.Method

class SchedulerIncomingMessageHandler(private val uri: String, messageConverters: List<MessageConverter>) : QueueMessageHandler(messageConverters) {
    override fun getMappingForMethod(method: Method, handlerType: Class<*>): MappingInformation? {
        val mappingInformation = super.getMappingForMethod(method, handlerType);

        // Listeners of IncomingSqsListener are bound to the configured queue uri instead of the annotation value
        if (mappingInformation != null && handlerType == IncomingSqsListener::class.java){
            return MappingInformation(setOf(uri), mappingInformation.deletionPolicy)
        }
        return mappingInformation
    }
}
