/*
 * Payload built from a released record, with the property names used when Jackson serializes it to
 * JSON.
 */
package de.caltatec.suu.scheduler.service

import com.fasterxml.jackson.annotation.JsonProperty

data class OutgoingMessage (
        @JsonProperty("final_data_path") val finalDataPath: String,
        @JsonProperty("metadata") val metadata: String)
