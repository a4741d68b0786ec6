/*
 * Immutable value object holding one node's cluster settings: cluster name and password as
 * options, bind addresses, failover and weight, timing values, thread limit and optional file and
 * management-center names. There are no setters; withInterfaces returns a new instance that
 * differs only in its bind addresses. STANDALONE is a ready-made instance bound to the loopback
 * address. equals and hashCode are built over the same set of fields.
 */
package com.norsalor.bridgegate.settings;

import com.google.common.base.MoreObjects;
import com.google.common.base.Objects;
import com.google.common.collect.ImmutableList;
import com.norsalor.bridgegate.data.None;
import com.norsalor.bridgegate.data.Option;

import java.net.InetAddress;
import java.util.List;
import java.util.concurrent.TimeUnit;

/**
 * Immutable holder of cluster settings
 *
 */
public class ClusterSettings {
  private final Option<String> clusterName;
  private final Option<String> clusterPassword;
  /**
   * Held as a Guava ImmutableList copy, so getBindAddresses can return it directly without callers
   * being able to modify it. A null list or a null element makes the constructor throw
   * NullPointerException.
   */
  private final List<String> bindAddresses;
  private final boolean failover;
  private final float weight;
  private final long pingRate;
  private final boolean useSynchronization;
  private final int maxThreads;
  private final Option<String> configFileName;
  private final Option<String> clientConfigFileName;
  private final Option<String> managementCenter;
  /**
   * Filled from the constructor's nodeTimeout argument; toString labels it as the timeout for a
   * node leaving the cluster.
   */
  private final int heartbeatTimeout;
  /**
   * In STANDALONE this is milliseconds, five minutes converted to 300000.
   */
  private final long validationInterval;

  /**
   * Arguments map one-to-one onto fields, except nodeTimeout, which becomes heartbeatTimeout. The
   * Option values are stored as given, with no null check.
   */
  public ClusterSettings(Option<String> clusterName, Option<String> clusterPassword, List<String> bindAddresses, boolean failover, float weight, long pingRate, 
      boolean useSynchronization, int maxThreads, int nodeTimeout, Option<String> configFileName, Option<String> clientConfigFileName, Option<String> managementCenter, long validationInterval) {
    this.clusterName = clusterName;
    this.clusterPassword = clusterPassword;
    this.bindAddresses = ImmutableList.copyOf(bindAddresses);
    this.failover = failover;
    this.weight = weight;
    this.pingRate = pingRate;
    this.useSynchronization = useSynchronization;
    this.maxThreads = maxThreads;
    this.heartbeatTimeout = nodeTimeout;
    this.configFileName = configFileName;
    this.clientConfigFileName = clientConfigFileName;
    this.managementCenter = managementCenter;
    this.validationInterval = validationInterval;
  }

  /**
   * Loopback bind address, no failover, weight 1.0, ping rate 30000, synchronization on, 200
   * threads, node timeout 30 and every optional string absent. The last argument converts 5
   * minutes to 300000 milliseconds.
   */
  public static final ClusterSettings STANDALONE = new ClusterSettings(None.<String>of(), None.<String>of(), 
      ImmutableList.of(InetAddress.getLoopbackAddress().getHostAddress()), false, 1.0f, 30000, true, 200, 30, None.<String>of(),
      None.<String>of(), None.<String>of(), TimeUnit.MILLISECONDS.convert(5, TimeUnit.MINUTES));

  public Option<String> getClusterName() {
    return this.clusterName;
  }

  public Option<String> getClusterPassword() {
    return this.clusterPassword;
  }

  public List<String> getBindAddresses() {
    return this.bindAddresses;
  }

  public boolean isFailover() {
    return this.failover;
  }

  public float getWeight() {
    return this.weight;
  }

  public long getPingRate() {
    return this.pingRate;
  }

  public boolean isUseSynchronization() {
    return this.useSynchronization;
  }
  
  public Option<String> getConfigFileName() {
	  return configFileName;
  }

  public int getMaxThreads() {
    return maxThreads;
  }

  

  @Override
  public boolean equals(Object o) {
    if(o == null) return false;
    if(!(o instanceof ClusterSettings)) return false;
    ClusterSettings other = (ClusterSettings) o;
    // Guava Objects.equal is null-safe and boxes the primitive fields. The float weight is
    // therefore compared through Float.equals, so 0.0f and -0.0f differ and NaN equals NaN.
    return Objects.equal(this.clusterName, other.clusterName)
        && Objects.equal(this.clusterPassword, other.clusterPassword)
        && Objects.equal(this.bindAddresses, other.bindAddresses)
        && Objects.equal(this.failover, other.failover)
        && Objects.equal(this.weight, other.weight)
        && Objects.equal(this.pingRate, other.pingRate)
        && Objects.equal(this.maxThreads, other.maxThreads)
        && Objects.equal(this.heartbeatTimeout, other.heartbeatTimeout)
        && Objects.equal(this.useSynchronization, other.useSynchronization)
        && Objects.equal(this.configFileName, other.configFileName)
        && Objects.equal(this.managementCenter, other.managementCenter);
  }

  @Override
  public int hashCode() {
    // Hashes exactly the fields that equals compares, so equal instances always get equal hash
    // codes.
    return Objects.hashCode(
        clusterName,
        clusterPassword,
        bindAddresses,
        failover,
        weight,
        pingRate,
        useSynchronization,
        maxThreads,
        heartbeatTimeout,
        configFileName,
        managementCenter);
  }

  @Override
  public String toString() {
    // Lists the same eleven fields as equals, using readable labels instead of field names.
    return MoreObjects.toStringHelper(getClass())
        .add("Cluster Name", this.clusterName)
        .add("Cluster Password", this.clusterPassword)
        .add("Bind Addresses", this.bindAddresses)
        .add("Failover?", this.failover)
        .add("Weight", this.weight)
        .add("Ping Rate", this.pingRate)
        .add("Use Template Synchronization?", this.useSynchronization)
        .add("Maximum distributed threads", this.maxThreads)
        .add("Timeout for node leaving the cluster", this.heartbeatTimeout)
        .add("Configuration File", this.configFileName)
        .add("Management Center", this.managementCenter)
        .toString();
  }

  public Option<String> getManagementCenter() {
    return managementCenter;
  }

  public int getHeartbeatTimeout() {
    return heartbeatTimeout;
  }

  public Option<String> getClientConfigFileName() {
    return clientConfigFileName;
  }

  public long getValidationInterval() {
    return validationInterval;
  }
  
  public ClusterSettings withInterfaces(List<String> interfaces) {
    // The new list goes through the constructor, so it is copied into an immutable list again.
    // Every other field is carried over unchanged.
    return new ClusterSettings(clusterName, clusterPassword, interfaces, isFailover(),
        getWeight(), getPingRate(), isUseSynchronization(),
        getMaxThreads(), getHeartbeatTimeout(), getConfigFileName(),
        getClientConfigFileName(), getManagementCenter(), getValidationInterval());
  }
}
