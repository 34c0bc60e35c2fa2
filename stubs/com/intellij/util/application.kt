// Stand-in for the host program's application accessor.
package com.intellij.util

import com.intellij.openapi.application.Application

val application get() = Application
