package com.evlavio.cubicprints.worker.tasks.spring.ampq;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import com.evlavio.cubicprints.worker.api.tasks.Task;

import java.util.UUID;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.springframework.amqp.rabbit.connection.CachingConnectionFactory;
import org.springframework.amqp.rabbit.core.RabbitAdmin;
import org.springframework.amqp.rabbit.core.RabbitTemplate;

/**
 * Against the real broker (Debian's rabbitmq-server) on this machine.
 */
class SpringTaskServiceTest {
    private final CachingConnectionFactory cf = new CachingConnectionFactory("localhost", 5672);
    private final String queue = "test-" + UUID.randomUUID();
    private final RabbitTemplate publisher = new RabbitTemplate(cf);
    private final RabbitAdmin admin = new RabbitAdmin(cf);

    @AfterEach
    void cleanUp() {
        admin.deleteQueue(queue);
        cf.destroy();
    }

    private int messagesOnBroker() {
        return ((Number) admin.getQueueProperties(queue).get(RabbitAdmin.QUEUE_MESSAGE_COUNT)).intValue();
    }

    @Test
    void tasksArriveAndAreSettled() throws Exception {
        SpringTaskService service = new SpringTaskService(queue, cf);
        publisher.convertAndSend("main", queue, "{\"job_id\":1}");
        Task task = service.poll(10, TimeUnit.SECONDS);
        assertEquals("{\"job_id\":1}", task.message);

        service.reject(task);
        Task again = service.poll(10, TimeUnit.SECONDS);
        assertEquals("{\"job_id\":1}", again.message);
        service.ack(again);

        publisher.convertAndSend("main", queue, "second");
        Task second = service.poll(10, TimeUnit.SECONDS);
        assertEquals("second", second.message);
        service.cancel(second);

        assertNull(service.poll(500, TimeUnit.MILLISECONDS));
        assertEquals(0, messagesOnBroker());

        service.close();
        publisher.convertAndSend("main", queue, "third");
        assertNull(service.poll(500, TimeUnit.MILLISECONDS));
        assertEquals(1, messagesOnBroker());
    }
}
