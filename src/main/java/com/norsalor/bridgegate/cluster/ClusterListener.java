package com.norsalor.bridgegate.cluster;

/**
 * Told when a member joins or leaves the cluster.
 */
public interface ClusterListener<M> {
	void onJoin(M member);

	void onLeave(M member);
}
