package com.sf.framework.cacheproxy.utils;

import com.codahale.metrics.Counter;
import com.codahale.metrics.Gauge;
import com.codahale.metrics.JmxReporter;
import com.codahale.metrics.Meter;
import com.codahale.metrics.MetricRegistry;

import java.util.function.Supplier;

/**
 * 度量工具类型
 */
public class MetricUtil {

    private static MetricRegistry metrics = new MetricRegistry();

    static {
        // Started once at class load; publishes every metric in this registry over JMX and is
        // never stopped.
        final JmxReporter jmxReporter = JmxReporter.forRegistry(metrics).build();
        jmxReporter.start();
    }

    /**
     * 注册度规
     *
     * @param supplier 值提供程序
     * @param clazz    类型
     * @param names    名称
     * @param <T>      值的类型
     */
    public static <T> void register(final Supplier<T> supplier, Class clazz, String... names) {
        String finalName = MetricRegistry.name(clazz, names);
        // Registering a name that already exists throws, so each gauge name may be registered only
        // once.
        metrics.register(finalName, (Gauge<T>) supplier::get);
    }

    /**
     * 度量值处理
     *
     * @param clazz 类型
     * @param names 名称
     */
    public static void mark(Class clazz, String... names) {
        String finalName = MetricRegistry.name(clazz, names);
        // Reuses the meter already under this name, or creates it.
        Meter meter = metrics.meter(finalName);
        meter.mark();
    }

    /**
     * 度量计数器
     *
     * @param clazz 类型
     * @param names 名称
     */
    public static Counter count(Class clazz, String... names) {
        String finalName = MetricRegistry.name(clazz, names);
        return metrics.counter(finalName);
    }
}
