/*
 * Turns laser core callbacks into events sent to the React context through sendEvent. Connection
 * status values become connected, disconnected or connect-error events. All three work-status
 * types send the same work-status event with a full snapshot: the callback value fills the field
 * it updates, and the other fields are read from module.core. Fault callbacks are logged, and
 * their code is forwarded. Status types and connection values that are not listed send nothing.
 */
package com.talterel.laserEngraving.modules

import android.os.Message
import android.util.Log
import com.pelbebex.laser.core.LaserDef
import com.pelbebex.laser.core.OnLaserEventListener

/**
 * The module provides the reactContext, the device name and address, and the core state that every
 * payload reads.
 */
class LasercoreEventListener(private val module: LaserSdkModule) : OnLaserEventListener {

    override fun onStatusChanged(statusType: Int, value: Int, message: Message) {
        when (statusType) {
            // 连接状态
            LaserDef.StatusType.DEV_CONN_STATUS -> {
                // Any connection value other than the three handled here sends no event.
                when (value) {
                    OnLaserEventListener.DevDisconnected -> {
                        sendEvent(
                            module.reactContext,
                            LaserSdkModuleEvents.DEVICE_DISCONNECTED,
                            null
                        )
                    }

                    OnLaserEventListener.DevConnected -> {
                        // The name and address are read from the module when the connect callback
                        // arrives, and the connection mode comes from core.communityType.
                        sendEvent(
                            module.reactContext,
                            LaserSdkModuleEvents.DEVICE_CONNECTED,
                            mapOf(
                                "deviceName" to module.deviceName,
                                "deviceAddress" to module.deviceAddress,

                                "connectionMode" to module.core.communityType,
                            )
                        )
                    }

                    OnLaserEventListener.DevConnectError -> {
                        sendEvent(
                            module.reactContext,
                            LaserSdkModuleEvents.DEVICE_CONNECT_ERROR,
                            null
                        )
                    }
                }
            }

            // The value here is the new engraving status. The payload keys match the two progress
            // branches, so the receiver always gets one shape.
            LaserDef.StatusType.DEV_MARK_STATUS -> {
                // 工作状态
                sendEvent(
                    module.reactContext,
                    LaserSdkModuleEvents.DEVICE_WORK_STATUS_CHANGED, mapOf(
                        "engravingStatus" to value,
                        "engravingProgress" to module.core.markProgress,
                        "estimatedEngravingTime" to module.core.estimateMarkTime,
                        "dataTransmissionProgress" to module.core.sendMarkDataProgress,
                        "engravingTime" to module.core.actualMarkTime,
                    )
                )
            }

            // The value becomes engravingProgress, and the status is taken from curDevMarkStatus
            // instead.
            LaserDef.StatusType.MARK_PROGRESS_STATUS -> {
                // 雕刻进度
                sendEvent(
                    module.reactContext,
                    LaserSdkModuleEvents.DEVICE_WORK_STATUS_CHANGED, mapOf(
                        "engravingStatus" to module.core.curDevMarkStatus,
                        "engravingProgress" to value,
                        "estimatedEngravingTime" to module.core.estimateMarkTime,
                        "dataTransmissionProgress" to module.core.sendMarkDataProgress,
                        "engravingTime" to module.core.actualMarkTime,
                    )
                )
            }
            // The value becomes dataTransmissionProgress, and the other four fields are read from
            // the core.
            LaserDef.StatusType.SEND_PROGRESS_STATUS -> {
                // 数据传输进度
                sendEvent(
                    module.reactContext,
                    LaserSdkModuleEvents.DEVICE_WORK_STATUS_CHANGED, mapOf(
                        "engravingStatus" to module.core.curDevMarkStatus,
                        "engravingProgress" to module.core.markProgress,
                        "estimatedEngravingTime" to module.core.estimateMarkTime,
                        "dataTransmissionProgress" to value,
                        "engravingTime" to module.core.actualMarkTime,
                    )
                )
            }
        }
    }

    /**
     * The body is empty, so Wi-Fi availability is never forwarded.
     */
    override fun onWifiAvailable(event: Int) {
    }

    override fun onDevFaultChanged(fault: Int) {
        // The log shows the fault mask's bit 2: a mask of 6 prints 2, and a mask of 5 prints 0.
        // The event below is sent whatever that bit is.
        Log.d(Tag, "设备发生异常: $fault. 当前启用的故障报警类型: ${module.core.enableDevFaultCheck}. enableDevFaultCheck & 2 = ${module.core.enableDevFaultCheck and 2}")
        sendEvent(
            module.reactContext,
            LaserSdkModuleEvents.DEVICE_FAULT_OCCURRED,
            mapOf("faultCode" to fault)
        )
    }
}
