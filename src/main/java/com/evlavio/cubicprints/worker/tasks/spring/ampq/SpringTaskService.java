/*
 * Bridges a RabbitMQ queue into an in-memory blocking queue of tasks, so a worker settles each
 * message only after deciding its outcome. The constructor declares a durable direct exchange and
 * a durable queue bound under its own name, then starts a listener container with manual
 * acknowledgement and a prefetch of one. Each delivery becomes a task keyed by its delivery tag,
 * its channel is remembered in a map, and the task is put on the local queue for take or poll.
 * ack, cancel and reject remove that channel from the map to settle the delivery; the other
 * collection methods forward to the local queue, and close stops the container.
 */
package com.evlavio.cubicprints.worker.tasks.spring.ampq;

import com.rabbitmq.client.Channel;
import com.evlavio.cubicprints.worker.api.tasks.Task;
import com.evlavio.cubicprints.worker.api.tasks.TaskService;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.util.Collection;
import java.util.Iterator;
import java.util.Map;
import java.util.Spliterator;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.ConcurrentHashMap;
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

public class SpringTaskService implements TaskService<Task> {

	private static final Logger LOG = LoggerFactory.getLogger(SpringTaskService.class);
	
	/**
	 * Unbounded LinkedBlockingQueue, so the listener's put does not wait for space and
	 * remainingCapacity reports Integer.MAX_VALUE.
	 */
	private BlockingQueue<Task> delegate = new LinkedBlockingQueue<>();
	private final SimpleMessageListenerContainer container;
	// Channel of each pending delivery, keyed by delivery tag, used to ack/nack later
	private Map<Long, Channel> cache = new ConcurrentHashMap<>();

	public SpringTaskService(String queueName, ConnectionFactory cf) {
		container = new SimpleMessageListenerContainer(cf);
		RabbitAdmin admin = new RabbitAdmin(cf);
		
		// Exchange named "main", durable and not auto-deleted.
		DirectExchange exchange = new DirectExchange("main", true, false);
		admin.declareExchange(exchange);
		// Durable, non-exclusive, not auto-deleted, so the queue outlives this consumer.
		Queue queue = new Queue(queueName, true, false, false);
		admin.declareQueue(queue);
		// Routing key equals the queue name, so a message published to "main" with key queueName
		// lands in this queue.
		admin.declareBinding(BindingBuilder.bind(queue).to(exchange).with(queueName));

		// With manual acks and a prefetch of one, the broker holds back the next delivery until
		// the current task is acked, cancelled or rejected.
		container.setAcknowledgeMode(AcknowledgeMode.MANUAL);
		container.setPrefetchCount(1);

		container.setQueueNames(queueName);
		container.setMessageListener(new ChannelAwareMessageListener() {
			@Override
			public void onMessage(Message message, Channel channel) {
				// The delivery tag serves as both the task id and the map key for its channel.
				Long id = message.getMessageProperties().getDeliveryTag();
				String msg;
				try {
					// Every JVM supports UTF-8, so the catch below does not fire in practice.
					msg = new String(message.getBody(), "UTF-8");
					LOG.info("Received message {}", msg);
				} catch (UnsupportedEncodingException ex) {
					throw new RuntimeException(ex);
				}
				Task t = new Task(id, msg) {};
				// The channel is stored before the task is queued, so a worker that takes the task
				// at once already finds its channel.
				cache.put(id, channel);
				try {
					// Runs on the container's consumer thread; an interrupt is rethrown unchecked.
					delegate.put(t);
				} catch (InterruptedException ex) {
					throw new RuntimeException(ex);
				}
			}
		});
		// Consumption begins inside the constructor, so tasks can arrive as soon as it returns.
		container.start();
		LOG.debug("Started {}", SpringTaskService.class.getSimpleName());
	}

	@Override
	public void ack(Task task) {
		// Removing the entry settles each tag once and keeps the map from growing; multiple=false
		// acks only this tag.
		Channel channel = this.cache.remove(task.id);
		try {
			channel.basicAck(task.id, false);
		} catch (IOException e) {
			LOG.error(MarkerFactory.getMarker("SEVERE"), "Channel ack failed", e);
		}
	}

	@Override                                      
	public void cancel(Task task) {
		Channel channel = this.cache.remove(task.id);
		try {
			// requeue=false: the broker discards the message or dead-letters it if the queue is
			// set up for that.
			channel.basicNack(task.id, false, false);
		} catch (IOException e) {
			LOG.error(MarkerFactory.getMarker("SEVERE"), "Channel nack failed", e);
		}
	}

	@Override
	public void reject(Task task) {
		Channel channel = this.cache.remove(task.id);
		try {
			// requeue=true: the broker puts the message back on the queue for another delivery.
			channel.basicNack(task.id, false, true);
		} catch (IOException e) {
			LOG.error(MarkerFactory.getMarker("SEVERE"), "Channel nack failed", e);
		}
		
	}
	
	@Override
	public Task take() throws InterruptedException {
		// Blocks until the listener has queued a task.
		return delegate.take();
	}

	@Override
	public Task poll(long timeout, TimeUnit unit) throws InterruptedException {
		// Returns null if no task arrives within the timeout.
		return delegate.poll(timeout, unit);
	}

	@Override
	public int remainingCapacity() {
		return delegate.remainingCapacity();
	}

	@Override
	public boolean remove(Object o) {
		return delegate.remove(o);
	}

	@Override
	public boolean contains(Object o) {
		return delegate.contains(o);
	}

	@Override
	public int drainTo(Collection<? super Task> c) {
		return delegate.drainTo(c);
	}

	@Override
	public int drainTo(Collection<? super Task> c, int maxElements) {
		return delegate.drainTo(c, maxElements);
	}

	@Override
	public Task remove() {
		return delegate.remove();
	}

	@Override
	public Task poll() {
		return delegate.poll();
	}

	@Override
	public Task element() {
		return delegate.element();
	}

	@Override
	public Task peek() {
		return delegate.peek();
	}

	@Override
	public int size() {
		return delegate.size();
	}

	@Override
	public boolean isEmpty() {
		return delegate.isEmpty();
	}

	@Override
	public Iterator<Task> iterator() {
		return delegate.iterator();
	}

	@Override
	public Object[] toArray() {
		return delegate.toArray();
	}

	@Override
	public <T> T[] toArray(T[] a) {
		return delegate.toArray(a);
	}

	@Override
	public boolean containsAll(Collection<?> c) {
		return delegate.containsAll(c);
	}

	@Override
	public boolean addAll(Collection<? extends Task> c) {
		return delegate.addAll(c);
	}

	@Override
	public boolean removeAll(Collection<?> c) {
		return delegate.removeAll(c);
	}

	@Override
	public boolean removeIf(Predicate<? super Task> filter) {
		return delegate.removeIf(filter);
	}

	@Override
	public boolean retainAll(Collection<?> c) {
		return delegate.retainAll(c);
	}

	@Override
	public void clear() {
		delegate.clear();
	}

	@Override
	public boolean equals(Object o) {
		return delegate.equals(o);
	}

	@Override
	public int hashCode() {
		return delegate.hashCode();
	}

	@Override
	public Spliterator<Task> spliterator() {
		return delegate.spliterator();
	}

	@Override
	public Stream<Task> stream() {
		return delegate.stream();
	}

	@Override
	public Stream<Task> parallelStream() {
		return delegate.parallelStream();
	}

	@Override
	public void forEach(Consumer<? super Task> action) {
		delegate.forEach(action);
	}

	@Override
	public void close() throws Exception {
		// Stops new deliveries; tasks already in the local queue stay there.
		container.stop();
	}

	@Override
	public boolean add(Task e) {
		return delegate.add(e);
	}

	@Override
	public boolean offer(Task e) {
		return delegate.offer(e);
	}

	@Override
	public void put(Task e) throws InterruptedException {
		delegate.put(e);
	}

	@Override
	public boolean offer(Task e, long timeout, TimeUnit unit) throws InterruptedException {
		return delegate.offer(e, timeout, unit);
	}
	
}
