/*
 * Under the cloud profile, exposes as the DataSource bean the single relational service that the
 * cloud connector finds bound to the application.
 */
package de.caltatec.suu.scheduler.configuration

import javax.sql.DataSource
import org.springframework.cloud.config.java.AbstractCloudConfig
import org.springframework.context.annotation.Bean
import org.springframework.context.annotation.Configuration
import org.springframework.context.annotation.Profile

@Configuration
@Profile("cloud")
class CloudDataSourceConfig : AbstractCloudConfig() {
    @Bean
    fun dataSource(): DataSource {
        return connectionFactory().dataSource()
    }
}
