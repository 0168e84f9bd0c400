/*
 * Starts the Spring Boot application with scheduled tasks enabled and the AWS context region
 * auto-configuration excluded; main hands the command-line arguments straight to Spring.
 */
package de.caltatec.suu.scheduler

import org.springframework.boot.SpringApplication
import org.springframework.boot.autoconfigure.SpringBootApplication
import org.springframework.cloud.aws.autoconfigure.context.ContextRegionProviderAutoConfiguration
import org.springframework.scheduling.annotation.EnableScheduling

@SpringBootApplication(exclude = [ContextRegionProviderAutoConfiguration::class])
@EnableScheduling
class Application

fun main(args: Array<String>) {
    SpringApplication.run(Application::class.java, *args)
}
