/*
 * Runs the same scenarios against two TaskService implementations, each built from a queue name
 * and a ConnectionFactory, using a RabbitMQ broker on localhost:5672. Each test publishes through
 * a RabbitTemplate to exchange "main" with the queue name as routing key. It checks both what poll
 * returns and, through RabbitAdmin, how many messages are still waiting on the broker.
 */
package com.evlavio.cubicprints.worker.tasks.spring.ampq;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import com.evlavio.cubicprints.worker.api.tasks.Task;
import com.evlavio.cubicprints.worker.api.tasks.TaskService;

import java.lang.reflect.Field;
import java.util.UUID;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.function.BiFunction;
import java.util.stream.Stream;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.MethodSource;
import org.springframework.amqp.rabbit.connection.CachingConnectionFactory;
import org.springframework.amqp.rabbit.connection.ConnectionFactory;
import org.springframework.amqp.rabbit.core.RabbitAdmin;
import org.springframework.amqp.rabbit.core.RabbitTemplate;

/**
 * Both copies of the service (tasks.spring.ampq and the older one in api.tasks), against the real
 * broker (Debian's rabbitmq-server) on this machine.
 */
class SpringTaskServiceTest {
    private final CachingConnectionFactory cf = new CachingConnectionFactory("localhost", 5672);
    /**
     * JUnit makes a new instance for each test and each parameterized invocation, so every run
     * gets its own queue, which cleanUp deletes.
     */
    private final String queue = "test-" + UUID.randomUUID();
    private final RabbitTemplate publisher = new RabbitTemplate(cf);
    private final RabbitAdmin admin = new RabbitAdmin(cf);

    static Stream<BiFunction<String, ConnectionFactory, TaskService<Task>>> services() {
        return Stream.of(SpringTaskService::new, com.evlavio.cubicprints.worker.api.tasks.SpringTaskService::new);
    }

    @AfterEach
    void cleanUp() {
        admin.deleteQueue(queue);
        // The factory is a per-instance field, so its cached connections are closed after each run
        // instead of piling up across runs.
        cf.destroy();
    }

    private int messagesOnBroker() {
        // The count from a passive declare covers only ready messages; a delivered but unsettled
        // message is not counted.
        return ((Number) admin.getQueueProperties(queue).get(RabbitAdmin.QUEUE_MESSAGE_COUNT)).intValue();
    }

    @ParameterizedTest
    @MethodSource("services")
    void tasksArriveAndAreSettled(BiFunction<String, ConnectionFactory, TaskService<Task>> create) throws Exception {
        TaskService<Task> service = create.apply(queue, cf);
        publisher.convertAndSend("main", queue, "{\"job_id\":1}");
        Task task = service.poll(10, TimeUnit.SECONDS);
        assertEquals("{\"job_id\":1}", task.message);

        // The same payload must come back on the next poll, so reject has to requeue the message.
        service.reject(task);
        Task again = service.poll(10, TimeUnit.SECONDS);
        assertEquals("{\"job_id\":1}", again.message);
        service.ack(again);

        publisher.convertAndSend("main", queue, "second");
        Task second = service.poll(10, TimeUnit.SECONDS);
        assertEquals("second", second.message);
        // Together with the empty poll and the zero count below, this shows that cancel settles
        // the message without requeueing it.
        service.cancel(second);

        assertNull(service.poll(500, TimeUnit.MILLISECONDS));
        assertEquals(0, messagesOnBroker());

        service.close();
        // After close, a new message must stay on the broker (count 1) and poll must return null,
        // so close has to stop consumption.
        publisher.convertAndSend("main", queue, "third");
        assertNull(service.poll(500, TimeUnit.MILLISECONDS));
        assertEquals(1, messagesOnBroker());
    }

    @ParameterizedTest
    @MethodSource("services")
    void taskAckedAsSoonAsItIsTakenIsSettled(BiFunction<String, ConnectionFactory, TaskService<Task>> create)
            throws Exception {
        TaskService<Task> service = create.apply(queue, cf);
        // the listener lingers after it has queued a task, so the task is taken and acked meanwhile
        Field delegate = service.getClass().getDeclaredField("delegate");
        delegate.setAccessible(true);
        delegate.set(service, new LinkedBlockingQueue<Task>() {
            @Override
            public void put(Task task) throws InterruptedException {
                super.put(task);
                Thread.sleep(500);
            }
        });
        publisher.convertAndSend("main", queue, "at once");
        service.ack(service.poll(10, TimeUnit.SECONDS));
        service.close();
        assertEquals(0, messagesOnBroker());
    }
}
