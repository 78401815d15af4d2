package com.selveno.tsvb.pipeline

import android.content.Context
import android.graphics.Bitmap
import android.hardware.Sensor
import android.hardware.SensorManager
import com.google.mediapipe.components.FrameProcessor
import com.google.mediapipe.framework.Packet
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.SensorEventBuilder
import org.robolectric.shadows.ShadowSensor
import java.lang.reflect.Modifier

val context: Context get() = RuntimeEnvironment.getApplication()

fun bitmap(width: Int = 8, height: Int = 6): Bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888)

/** The stand-in processor that a pipeline feeds, reached through its private field. */
fun processorOf(pipeline: BasePipeline): FrameProcessor {
    val field = pipeline.javaClass.declaredFields.first { it.name == "core" || it.name == "processor" }
    field.isAccessible = true
    return when (val value = field.get(pipeline)) {
        is PipelineCore -> value.frameProcessor
        else -> value as FrameProcessor
    }
}

/** Every value the pipeline sends on [stream] from now on. */
fun BasePipeline.watch(stream: String): List<Any?> {
    val values = mutableListOf<Any?>()
    processorOf(this).addPacketCallback(stream) { values += it.value }
    return values
}

/** Every packet that the pipeline sends from now on, on any stream whose name its constants hold. */
fun BasePipeline.packets(): List<Packet> {
    val packets = mutableListOf<Packet>()
    val processor = processorOf(this)
    val owner = if (javaClass.declaredFields.any { it.name == "core" }) PipelineCore::class.java else javaClass
    owner.declaredFields.filter { Modifier.isStatic(it.modifiers) && it.type == String::class.java }.forEach { field ->
        field.isAccessible = true
        processor.addPacketCallback(field.get(null) as String) { packets += it }
    }
    return packets
}

/** Gives the device an accelerometer; call it before the pipeline is created. */
fun addAccelerometer() {
    val sensorManager = context.getSystemService(Context.SENSOR_SERVICE) as SensorManager
    shadowOf(sensorManager).addSensor(ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER))
}

/** Sends one accelerometer reading that OrientationEventListener reads as [degrees] (0, 90, 180, 270; -1 lies flat). */
fun tilt(degrees: Int) {
    val sensorManager = context.getSystemService(Context.SENSOR_SERVICE) as SensorManager
    val g = SensorManager.GRAVITY_EARTH
    val values = when (degrees) {
        0 -> floatArrayOf(0f, g, 0f)
        90 -> floatArrayOf(-g, 0f, 0f)
        180 -> floatArrayOf(0f, -g, 0f)
        270 -> floatArrayOf(g, 0f, 0f)
        else -> floatArrayOf(0f, 0f, g)
    }
    val sensor = sensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER)!!
    shadowOf(sensorManager).sendSensorEventToListeners(
        SensorEventBuilder.newBuilder().setSensor(sensor).setValues(values).setTimestamp(System.nanoTime()).build()
    )
}
