/*
 * Represents the empty case of `Option` with one shared instance, which `of()` casts to whatever
 * element type the caller needs. Operations that would work on a present value ignore their
 * function and return an empty result or `this`. The fallback operations return their default or
 * call their supplier, and `get` throws.
 */
package com.norsalor.bridgegate.data;

import com.google.common.base.Function;
import com.google.common.base.Predicate;
import com.norsalor.bridgegate.function.Function0;

import java.util.Date;
import java.util.Iterator;
import java.util.Optional;
import java.util.stream.Stream;

/**
 * @see Option
 */
public final class None<A> extends Option<A> implements Iterable<A> {
  /**
   * All six constants refer to the same singleton object.
   */
  public static final Option<String> STRING = of();
  public static final Option<Integer> INT = of();
  public static final Option<Float> FLOAT = of();
  public static final Option<Date> DATE = of();
  public static final Option<Long> LONG = of();
  public static final Option<Boolean> BOOLEAN = of();

  @SuppressWarnings("unchecked")
  public static <A> Option<A> of() {
    // The unchecked cast cannot fail at use, because None never holds or returns a value of A.
    return (Option<A>) InstanceHolder.instance;
  }

  private None() {
  }

  @Override
  public A get() {
    throw new UnsupportedOperationException("Cannot resolve value on None");
  }

  @Override
  public A getOrElse(A defaultValue) {
    return defaultValue;
  }

  @Override
  public A getOrElse(Function0<? extends A> defaultValue) {
    return defaultValue.apply();
  }

  @Override
  public Iterator<A> iterator() {
    return new Iterator<A>() {
      @Override
      public boolean hasNext() {
        return false;
      }

      @Override
      public A next() {
        // `hasNext` is always false, so for-each loops never reach this null.
        return null;
      }

      @Override
      public void remove() {
        throw new UnsupportedOperationException("Cannot remove from an Option type");
      }
    };
  }
  @Override
  public <B> Option<B> map(Function<? super A, B> f) {
    return of();
  }

  @Override
  public <B> Option<B> flatMap(Function<? super A, Option<B>> f) {
    return of();
  }

  @Override
  public Option<A> foreach(Function<A, Void> f) {
    return this;
  }

  @Override
  public String toString() {
    return "None";
  }

  @Override
  public boolean isSome() {
    return false;
  }

  @Override
  public boolean isNone() {
    return true;
  }

  @Override
  public int hashCode() {
    return 0;
  }

  @Override
  public boolean equals(Object obj) {
    // Any None equals any other None, which matches the constant hash code of 0.
    return obj != null && obj instanceof None;
  }

  @Override
  public Optional<A> toJava() {
    return Optional.<A>empty();
  }

  @Override
  public Stream<A> toStream() {
    return Stream.empty();
  }

  @Override
  public <B> B fold(Function<A, B> some, Function0<B> none) {
    return none.apply();
  }

  @Override
  public Option<A> filter(Predicate<A> pred) {
    return this;
  }

  /**
   * The holder's instance is created when `of()` first touches the holder. Because the constructor
   * is private, this is the only None that exists.
   */
  private static class InstanceHolder {
    public static None<Object> instance = new None<>();
  }

  @Override
  public Option<A> orElse(Option<A> defaultValue) {
    // The fallback is returned as given, even if it is null or another None.
    return defaultValue;
  }

  @Override
  public Option<A> orElse(Function0<? extends Option<A>> defaultValue) {
    return defaultValue.apply();
  }
}
