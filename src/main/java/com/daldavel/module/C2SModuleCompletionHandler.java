/*
 * Callback through which C2SModuleEngagement hands back a scheme's parts or its error.
 */
package com.daldavel.module;

/**
 * Receives the result of a module call: the values it hands back and its error (success included).
 */
public interface C2SModuleCompletionHandler {
	void onComplete(C2SModuleArgument arg, C2SModuleError error);
}
