package com.telsavex.transformer.util

/**
 * Holds one instance per type, so the analyzer steps and the initializer can find each other.
 */
object ServiceLocator {
    private val services = mutableMapOf<Class<*>, Any>()

    fun register(instance: Any) = register(instance::class.java, instance)

    fun <T : Any> register(type: Class<out T>, instance: T) {
        services[type] = instance
    }

    fun <T> get(type: Class<T>): T =
        type.cast(services[type] ?: throw NoSuchElementException("No ${type.name} registered"))
}
