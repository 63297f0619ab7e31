package com.daldavel.module;

import java.util.HashMap;

/**
 * The values a module call hands back, by name.
 */
public class C2SModuleArgument extends HashMap<String, Object> {
}
