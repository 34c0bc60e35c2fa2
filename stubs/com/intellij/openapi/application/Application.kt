// Stand-in for the host program's application, its event dispatch thread and modality.
package com.intellij.openapi.application

import java.awt.EventQueue
import java.util.concurrent.Executor
import kotlin.coroutines.CoroutineContext
import kotlin.coroutines.EmptyCoroutineContext
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.asCoroutineDispatcher

object Application

private val edt = Executor(EventQueue::invokeLater).asCoroutineDispatcher()

val Dispatchers.EDT: CoroutineDispatcher get() = edt

object ModalityState {
  fun any() = this
}

/**
 * Gives an empty context, unlike IntelliJ, which adds the modality state.
 */
fun ModalityState.asContextElement(): CoroutineContext = EmptyCoroutineContext
