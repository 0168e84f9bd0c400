/*
 * Describes the JSON message read from the incoming queue and converts it into a SchedulerData
 * record for storage.
 */
package de.caltatec.suu.scheduler.sqs

import com.fasterxml.jackson.annotation.JsonProperty
import com.fasterxml.jackson.module.kotlin.jacksonObjectMapper
import de.caltatec.suu.scheduler.model.SchedulerData
import java.time.LocalDateTime
import java.time.format.DateTimeFormatter

private val objectMapper = jacksonObjectMapper()

data class IncomingMessage (
        @JsonProperty("final_data_path") val finalDataPath: String,
        @JsonProperty("dispatcher_sqs") val dispatcherSqs: String,
        @JsonProperty("release_timestamp") val releaseTimestamp: String,
        @JsonProperty("metadata") val metadata: Map<String,Any>){

    fun domain() : SchedulerData{
        // ISO_DATE_TIME also accepts an offset or zone, e.g. 2020-01-01T10:00:00Z, but
        // LocalDateTime keeps only the local date and time and drops the offset. Unparsable text
        // throws DateTimeParseException.
        val time = LocalDateTime.parse(releaseTimestamp, DateTimeFormatter.ISO_DATE_TIME)

        // Metadata is stored as JSON text, e.g. {"a":1}.
        return SchedulerData(0, time, finalDataPath, dispatcherSqs, objectMapper.writeValueAsString(metadata))
    }
}
