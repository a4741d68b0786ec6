package com.norsalor.bridgegate.cluster;

/**
 * Whether the server runs alone (while it starts) or as a member of its cluster.
 */
public enum ClusterType {
	STANDALONE,
	CLUSTER
}
