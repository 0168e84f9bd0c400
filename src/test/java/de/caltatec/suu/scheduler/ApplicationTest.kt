/*
 * Runs the scheduler service end to end. An embedded ElasticMQ server starts once, when the
 * companion object initializes, and two queues are created on it. Their URL and credentials are
 * then fed into Spring properties before the context starts. Each test begins with an empty
 * repository. It either sends a request onto the incoming queue and polls the repository, or saves
 * a row directly and watches the dispatcher queue. Consumption and dispatch happen outside the
 * test thread, so results are awaited by polling.
 */
package de.caltatec.suu.scheduler

import com.amazonaws.auth.AWSStaticCredentialsProvider
import com.amazonaws.auth.BasicAWSCredentials
import com.amazonaws.client.builder.AwsClientBuilder.EndpointConfiguration
import com.amazonaws.services.sqs.AmazonSQSClientBuilder
import com.amazonaws.services.sqs.model.ReceiveMessageRequest
import de.caltatec.suu.scheduler.model.SchedulerData
import de.caltatec.suu.scheduler.repository.SchedulerDataRepository
import de.caltatec.suu.scheduler.service.Scheduler
import org.elasticmq.rest.sqs.SQSRestServerBuilder
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.BeforeEach
import org.junit.jupiter.api.Test
import org.springframework.beans.factory.annotation.Autowired
import org.springframework.boot.test.context.SpringBootTest
import org.springframework.test.context.DynamicPropertyRegistry
import org.springframework.test.context.DynamicPropertySource
import java.time.LocalDateTime

/**
 * The whole service against PostgreSQL (database scheduler_test) and an ElasticMQ SQS server
 * started here on a free port.
 */
@SpringBootTest(properties = ["spring.datasource.url=jdbc:postgresql://localhost:5432/scheduler_test",
    "cloud.services.final_data_sqs.wait-time-out=1"])
class ApplicationTest {

    companion object {
        /**
         * The operating system picks the port at start, so the endpoint URL and both queue URLs
         * below depend on this line running first in companion initialization.
         */
        private val port = SQSRestServerBuilder.withInterface("127.0.0.1").withDynamicPort().start()
            .waitUntilStarted().localAddress().port
        private val sqs = AmazonSQSClientBuilder.standard()
            .withEndpointConfiguration(EndpointConfiguration("http://localhost:$port", "us-east-1"))
            .withCredentials(AWSStaticCredentialsProvider(BasicAWSCredentials("test", "test"))).build()
        /**
         * Only this URL is registered as a property; the dispatcher URL travels inside each
         * request message and row instead.
         */
        private val incoming = sqs.createQueue("final_data_sqs").queueUrl
        private val dispatcher = sqs.createQueue("dispatcher").queueUrl

        @JvmStatic
        @DynamicPropertySource
        fun queues(registry: DynamicPropertyRegistry) {
            // Spring calls these suppliers later, after companion initialization has already
            // created the queues.
            registry.add("vcap.services.final_data_sqs.credentials.uri") { incoming }
            // Both queue bindings get the region and the same static test keys the client above
            // uses; only final_data_sqs also gets a uri.
            for (queue in listOf("final_data_sqs", "release_job_sqs")) {
                registry.add("vcap.services.$queue.credentials.region") { "us-east-1" }
                registry.add("vcap.services.$queue.credentials.access_key") { "test" }
                registry.add("vcap.services.$queue.credentials.secret_access_key") { "test" }
            }
        }
    }

    @Autowired
    lateinit var repository: SchedulerDataRepository

    @Autowired
    lateinit var scheduler: Scheduler

    @BeforeEach
    fun clean() = repository.deleteAll()

    /**
     * Polls every 100 ms and throws IllegalStateException once 15 s pass. done() runs before the
     * deadline check, so a condition already true returns at once.
     */
    private fun eventually(done: () -> Boolean) {
        val end = System.currentTimeMillis() + 15_000
        while (!done()) {
            check(System.currentTimeMillis() < end) { "timed out" }
            Thread.sleep(100)
        }
    }

    /**
     * Counts visible and in-flight messages alike, so it turns true only once the message is
     * deleted, not merely received.
     */
    private fun incomingEmpty() = sqs.getQueueAttributes(incoming, listOf("All")).attributes
        .let { it["ApproximateNumberOfMessages"] == "0" && it["ApproximateNumberOfMessagesNotVisible"] == "0" }

    /**
     * The default release time, one minute in the past, makes the row due on the next scheduler
     * pass.
     */
    private fun row(dispatcherSqs: String, releaseTime: LocalDateTime = LocalDateTime.now().minusMinutes(1)) =
        repository.saveAndFlush(SchedulerData(0, releaseTime, "s3://bucket/a.csv", dispatcherSqs, """{"job":"a"}"""))

    @Test
    fun `a request on the incoming queue becomes a row`() {
        sqs.sendMessage(incoming, """{"final_data_path":"s3://bucket/a.csv","dispatcher_sqs":"$dispatcher",
            "release_timestamp":"2999-01-02T03:04:05","metadata":{"job":"a"}}""")

        eventually { repository.count() == 1L }
        val row = repository.findAll().single()
        // Reusing row.id leaves the generated key out of the check, while the ISO timestamp must
        // parse to exactly 2999-01-02T03:04:05.
        assertEquals(SchedulerData(row.id, LocalDateTime.of(2999, 1, 2, 3, 4, 5), "s3://bucket/a.csv", dispatcher, """{"job":"a"}"""), row)
    }

    @Test
    fun `a request missing a required field is dropped without a row`() {
        sqs.sendMessage(incoming, """{"final_data_path":"s3://bucket/a.csv","release_timestamp":"2999-01-02T03:04:05","metadata":{}}""")

        eventually { incomingEmpty() }
        assertEquals(0, repository.count())
    }

    @Test
    fun `a due row is sent to its dispatcher queue as JSON and deleted`() {
        row(dispatcher)

        // Long-polls up to 10 s, waiting for dispatch to happen without calling run() here.
        val messages = sqs.receiveMessage(ReceiveMessageRequest(dispatcher).withWaitTimeSeconds(10)).messages
        // Metadata arrives as a JSON string holding the stored text, not as a nested object.
        assertEquals("""{"final_data_path":"s3://bucket/a.csv","metadata":"{\"job\":\"a\"}"}""", messages.single().body)
        eventually { repository.count() == 0L }
    }

    @Test
    fun `rows not yet due or naming a missing queue stay and nothing is sent`() {
        row(dispatcher, LocalDateTime.now().plusHours(1))
        // The replaced name yields a URL for a queue that was never created.
        row(dispatcher.replace("dispatcher", "missing"))

        // A single direct pass; the count of two afterwards shows neither row was deleted.
        scheduler.run()

        assertEquals(2, repository.count())
        assertEquals(0, sqs.receiveMessage(dispatcher).messages.size)
    }
}
