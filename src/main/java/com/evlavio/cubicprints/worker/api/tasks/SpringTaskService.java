/*
 * Bridges a RabbitMQ queue to a local blocking queue so workers can pull tasks with ordinary
 * BlockingQueue calls and settle each message afterward. The constructor declares a durable direct
 * exchange and a durable queue bound by its own name. It then starts a manual-ack listener that
 * decodes each delivery as UTF-8, records its channel under the delivery tag, and puts a Task
 * keyed by that tag on the local queue. A worker takes a task, then calls ack, cancel or reject,
 * which each remove the tag's channel from the map and answer the broker on it. The remaining
 * queue methods forward to the local queue, and close stops the listener container.
 */
package com.evlavio.cubicprints.worker.api.tasks;

import com.rabbitmq.client.Channel;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Spliterator;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.function.Consumer;
import java.util.function.Predicate;
import java.util.stream.Stream;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.slf4j.MarkerFactory;
import org.springframework.amqp.core.AcknowledgeMode;
import org.springframework.amqp.core.BindingBuilder;
import org.springframework.amqp.core.DirectExchange;
import org.springframework.amqp.core.Message;
import org.springframework.amqp.core.Queue;
import org.springframework.amqp.rabbit.connection.ConnectionFactory;
import org.springframework.amqp.rabbit.core.ChannelAwareMessageListener;
import org.springframework.amqp.rabbit.core.RabbitAdmin;
import org.springframework.amqp.rabbit.listener.SimpleMessageListenerContainer;

public class SpringTaskService implements TaskService<Task>
{
    private static Logger logger = LoggerFactory.getLogger(SpringTaskService.class);

    /**
     * Unbounded, so put from the listener never waits for space and remainingCapacity always
     * reports Integer.MAX_VALUE.
     */
    private BlockingQueue<Task> delegate = new LinkedBlockingQueue<>();
    private final SimpleMessageListenerContainer container;

    // Delivery tag -> channel the message arrived on, used to ack/nack later
    private Map<Long, Channel> cache = new HashMap<>();

    public SpringTaskService(String queueName, ConnectionFactory cf)
    {
        container = new SimpleMessageListenerContainer(cf);

        RabbitAdmin admin = new RabbitAdmin(cf);
        // Exchange "main" is durable and not auto-deleted, so it survives broker restarts and idle
        // periods.
        final DirectExchange exchange = new DirectExchange("main", true, false);
        admin.declareExchange(exchange);
        // Durable, non-exclusive, not auto-deleted, so other connections can consume it and it
        // persists without consumers.
        Queue queue = new Queue(queueName, true, false, false);
        admin.declareQueue(queue);
        // The routing key equals the queue name, so messages published to "main" with that key
        // land here.
        admin.declareBinding(BindingBuilder.bind(queue).to(exchange).with(queueName));

        container.setAcknowledgeMode(AcknowledgeMode.MANUAL);
        // With manual acks and a prefetch of 1, the broker holds back the next delivery until this
        // one is acked or nacked.
        container.setPrefetchCount(1);
        container.setQueueNames(queueName);
        container.setMessageListener(new ChannelAwareMessageListener() {
            @Override
            public void onMessage(Message message, Channel channel)
            {
                logger.info("A message!");
                // The delivery tag is unique only within its channel; it serves as both the task
                // id and the key into the channel map.
                Long id = message.getMessageProperties().getDeliveryTag();
                String msg;
                try
                {
                    // UTF-8 is required on every JVM, so the catch below only rethrows as
                    // unchecked.
                    msg = new String(message.getBody(), "UTF-8");
                } catch (UnsupportedEncodingException ex)
                {
                    throw new RuntimeException(ex);
                }

                Task t = new Task(id, msg) {
                };

                // The channel is stored before the task is queued, so a worker that takes the task
                // at once already finds its channel in ack, cancel or reject.
                cache.put(id, channel);
                try
                {
                    // Never blocks on the unbounded queue; an interrupt is rethrown unchecked out
                    // of the listener.
                    delegate.put(t);
                } catch (InterruptedException ex)
                {
                    throw new RuntimeException(ex);
                }
            }
        });
        container.start();
    }

    @Override
    public void ack(Task task)
    {
        Channel channel = cache.remove(task.id);
        try
        {
            // multiple=false acknowledges only this tag, not earlier unacked ones on the channel.
            channel.basicAck(task.id, false);
        } catch (IOException ex)
        {
            logger.error(MarkerFactory.getMarker("SEVERE"), "Channel ack failed", ex);
        }
    }

    @Override
    public void cancel(Task task)
    {
        Channel channel = cache.remove(task.id);
        try
        {
            // requeue=false tells the broker not to put the message back on the queue.
            channel.basicNack(task.id, false, false);
        } catch (IOException ex)
        {
            logger.error(MarkerFactory.getMarker("SEVERE"), "Channel nack failed", ex);
        }
    }

    @Override
    public void reject(Task task)
    {
        Channel channel = cache.remove(task.id);
        try
        {
            // requeue=true returns the message to the queue so it can be delivered again.
            channel.basicNack(task.id, false, true);
        } catch (IOException ex)
        {
            logger.error(MarkerFactory.getMarker("SEVERE"), "Channel nack failed", ex);
        }
    }

    @Override
    public Task take() throws InterruptedException
    {
        // Blocks until the listener has queued a delivery.
        return delegate.take();
    }

    @Override
    public Task poll(long timeout, TimeUnit unit) throws InterruptedException
    {
        // Returns null if no delivery arrives before the timeout.
        return delegate.poll(timeout, unit);
    }

    @Override
    public int remainingCapacity()
    {
        return delegate.remainingCapacity();
    }

    @Override
    public boolean remove(Object o)
    {
        // Removes the task locally only; its channel stays in the map and the broker still counts
        // the message as unacked.
        return delegate.remove(o);
    }

    @Override
    public boolean contains(Object o)
    {
        return delegate.contains(o);
    }

    @Override
    public int drainTo(Collection<? super Task> c)
    {
        return delegate.drainTo(c);
    }

    @Override
    public int drainTo(Collection<? super Task> c, int maxElements)
    {
        return delegate.drainTo(c, maxElements);
    }

    @Override
    public Task remove()
    {
        return delegate.remove();
    }

    @Override
    public Task poll()
    {
        return delegate.poll();
    }

    @Override
    public Task element()
    {
        return delegate.element();
    }

    @Override
    public Task peek()
    {
        return delegate.peek();
    }

    @Override
    public int size()
    {
        return delegate.size();
    }

    @Override
    public boolean isEmpty()
    {
        return delegate.isEmpty();
    }

    @Override
    public Iterator<Task> iterator()
    {
        return delegate.iterator();
    }

    @Override
    public Object[] toArray()
    {
        return delegate.toArray();
    }

    @Override
    public <T> T[] toArray(T[] a)
    {
        return delegate.toArray(a);
    }

    @Override
    public boolean containsAll(Collection<?> c)
    {
        return delegate.containsAll(c);
    }

    @Override
    public boolean addAll(Collection<? extends Task> c)
    {
        return delegate.addAll(c);
    }

    @Override
    public boolean removeAll(Collection<?> c)
    {
        return delegate.removeAll(c);
    }

    @Override
    public boolean removeIf(Predicate<? super Task> filter)
    {
        return delegate.removeIf(filter);
    }

    @Override
    public boolean retainAll(Collection<?> c)
    {
        return delegate.retainAll(c);
    }

    @Override
    public void clear()
    {
        delegate.clear();
    }

    @Override
    public boolean equals(Object o)
    {
        return delegate.equals(o);
    }

    @Override
    public int hashCode()
    {
        return delegate.hashCode();
    }

    @Override
    public Spliterator<Task> spliterator()
    {
        return delegate.spliterator();
    }

    @Override
    public Stream<Task> stream()
    {
        return delegate.stream();
    }

    @Override
    public Stream<Task> parallelStream()
    {
        return delegate.parallelStream();
    }

    @Override
    public void forEach(Consumer<? super Task> action)
    {
        delegate.forEach(action);
    }

    @Override
    public void close() throws Exception
    {
        // Stops consumption only; tasks already queued locally and their map entries remain.
        container.stop();
    }

    @Override
    public boolean add(Task t)
    {
        // Tasks inserted through add, offer or put get no entry in the channel map, unlike those
        // from the listener.
        return delegate.add(t);
    }

    @Override
    public boolean offer(Task t)
    {
        return delegate.offer(t);
    }

    @Override
    public void put(Task t) throws InterruptedException
    {
        delegate.put(t);
    }

    @Override
    public boolean offer(Task t, long timeout, TimeUnit unit) throws InterruptedException
    {
        return delegate.offer(t, timeout, unit);
    }
}
