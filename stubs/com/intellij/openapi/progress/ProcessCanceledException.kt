// Stand-in for the host IDE platform: cancellation of a running process.
package com.intellij.openapi.progress

import com.intellij.openapi.diagnostic.ControlFlowException
import java.util.concurrent.CancellationException

class ProcessCanceledException : CancellationException(), ControlFlowException
