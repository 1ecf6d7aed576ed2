package com.ai.ipu.zk.util;

/**
 * Stand-in for the framework's ZooKeeper node kinds (outside code): each kind is a folder of nodes.
 */
public enum OperType {
	ServerMapping
}
