package com.ailk.common.data;

import java.util.Map;

/**
 * Stand-in for the framework's data map (outside code).
 */
public interface IData extends Map<String, Object> {
}
