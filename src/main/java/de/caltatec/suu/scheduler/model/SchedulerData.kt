/*
 * JPA entity for one scheduled release: the database assigns the id on insert, and releaseTime
 * decides when the repository's time query selects the row.
 */
package de.caltatec.suu.scheduler.model

import java.time.LocalDateTime
import javax.persistence.Column
import javax.persistence.Entity
import javax.persistence.GeneratedValue
import javax.persistence.GenerationType
import javax.persistence.Id

@Entity(name = "scheduler_data")
data class SchedulerData(
        @Id @GeneratedValue(strategy = GenerationType.IDENTITY)
        val id: Long,

        @Column
        val releaseTime: LocalDateTime,

        @Column
        val finalDataPath: String,

        @Column
        val dispatcherSqs: String,

        @Column
        val metadata: String
        )
