/*
 * Builds the SQS beans, which are active under every profile except test. A listener container
 * factory consumes incoming messages through SchedulerIncomingMessageHandler, and a messaging
 * template sends messages. Each bean builds its own asynchronous SQS client with static
 * credentials and a region. The two beans read separate property groups: final_data_sqs for
 * receiving and release_job_sqs for sending. Each @Value property must resolve at startup, or
 * creating the bean fails.
 */
package de.caltatec.suu.scheduler.configuration

import com.amazonaws.auth.AWSStaticCredentialsProvider
import com.amazonaws.auth.BasicAWSCredentials
import com.amazonaws.services.sqs.AmazonSQSAsyncClientBuilder
import de.caltatec.suu.scheduler.sqs.SchedulerIncomingMessageHandler
import org.springframework.beans.factory.annotation.Qualifier
import org.springframework.beans.factory.annotation.Value
import org.springframework.cloud.aws.messaging.config.SimpleMessageListenerContainerFactory
import org.springframework.cloud.aws.messaging.config.annotation.SqsClientConfiguration
import org.springframework.cloud.aws.messaging.config.annotation.SqsConfiguration
import org.springframework.cloud.aws.messaging.core.QueueMessagingTemplate
import org.springframework.context.annotation.Bean
import org.springframework.context.annotation.Configuration
import org.springframework.context.annotation.Import
import org.springframework.context.annotation.Primary
import org.springframework.context.annotation.Profile
import org.springframework.messaging.converter.MappingJackson2MessageConverter

@Configuration
@Import(SqsClientConfiguration::class, SqsConfiguration::class)
@Profile("!test")
class AwsCloudConfig {

    /**
     * Marked primary so that this factory, rather than any other bean of the same type, drives the
     * SQS listener containers.
     */
    @Bean
    @Primary
    fun simpleMessageListenerContainerFactory(
        @Value("\${cloud.services.final_data_sqs.number-of-messages}") numberOfMessages: Int,
        @Value("\${cloud.services.final_data_sqs.wait-time-out}") waitTimeOut: Int,
        @Value("\${vcap.services.final_data_sqs.credentials.uri}") uri: String,
        @Value("\${vcap.services.final_data_sqs.credentials.region}") region: String,
        @Value("\${vcap.services.final_data_sqs.credentials.access_key}") accessKey: String,
        @Value("\${vcap.services.final_data_sqs.credentials.secret_access_key}") secretKey: String
    ): SimpleMessageListenerContainerFactory {
        val factory = SimpleMessageListenerContainerFactory()
        factory.setAmazonSqs(
            AmazonSQSAsyncClientBuilder.standard().withRegion(region)
                .withCredentials(AWSStaticCredentialsProvider(BasicAWSCredentials(accessKey, secretKey))).build()
        )
        // Sets the upper bound on messages fetched per receive call; SQS itself accepts one to
        // ten.
        factory.setMaxNumberOfMessages(numberOfMessages)
        // Sets the long-poll wait, in seconds, for each receive call.
        factory.setWaitTimeOut(waitTimeOut)
        // Passes the queue URI and a Jackson converter to the custom handler, so message payloads
        // are mapped from JSON.
        factory.setQueueMessageHandler(SchedulerIncomingMessageHandler(uri, listOf(MappingJackson2MessageConverter())))
        return factory
    }

    @Bean
    @Qualifier("queueMessagingTemplate")
    fun SqsQueueSender(
        @Value("\${vcap.services.release_job_sqs.credentials.access_key}") accessKey: String,
        @Value("\${vcap.services.release_job_sqs.credentials.secret_access_key}") secretKey: String,
        @Value("\${vcap.services.release_job_sqs.credentials.region}") region: String
    ): QueueMessagingTemplate {
        // The template wraps a client of its own, separate from the listener's client.
        return QueueMessagingTemplate(
            AmazonSQSAsyncClientBuilder.standard().withRegion(region)
                .withCredentials(AWSStaticCredentialsProvider(BasicAWSCredentials(accessKey, secretKey))).build()
        )
    }
}
