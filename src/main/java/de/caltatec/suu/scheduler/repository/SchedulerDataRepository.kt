/*
 * Spring Data derives the query from the method name and returns every row whose release time is
 * at or before the given timestamp, or an empty list when none match.
 */
package de.caltatec.suu.scheduler.repository

import de.caltatec.suu.scheduler.model.SchedulerData
import java.time.LocalDateTime
import org.springframework.data.jpa.repository.JpaRepository
import org.springframework.stereotype.Repository

@Repository
interface SchedulerDataRepository : JpaRepository<SchedulerData, Long> {
    fun findByReleaseTimeLessThanEqual(releaseTimeStamp: LocalDateTime) : List<SchedulerData>
}
