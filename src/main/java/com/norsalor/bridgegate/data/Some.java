/*
 * The value-holding case of Option. Accessors return the held value, fallbacks such as getOrElse
 * and orElse ignore their argument, and the transforming methods apply the given function to the
 * value. map and flatMap turn a null result into None.
 */
package com.norsalor.bridgegate.data;

import com.google.common.base.Function;
import com.google.common.base.Predicate;
import com.norsalor.bridgegate.function.Function0;

import java.util.Collections;
import java.util.Iterator;
import java.util.Objects;
import java.util.Optional;
import java.util.stream.Stream;

/**
 * An Option that holds a value.
 *
 * @see Option
 */
public final class Some<A> extends Option<A> {
  private final A value;

  private Some(A value) {
    this.value = value;
  }

  /**
   * A Some of the value as given. Use {@link Option#of(Object)} for a value that may be null, so
   * that null becomes None.
   */
  public static <A> Some<A> of(A value) {
    // There is no null check here: Some.of(null) gives a Some whose get returns null while its
    // toJava is an empty Optional.
    return new Some<A>(value);
  }

  @Override
  public A get() {
    return value;
  }

  @Override
  public A getOrElse(A defaultValue) {
    return value;
  }

  @Override
  public A getOrElse(Function0<? extends A> defaultValue) {
    return value;
  }

  @Override
  public Option<A> orElse(Option<A> defaultValue) {
    return this;
  }

  @Override
  public Option<A> orElse(Function0<? extends Option<A>> defaultValue) {
    return this;
  }

  @Override
  public boolean isSome() {
    return true;
  }

  @Override
  public boolean isNone() {
    return false;
  }

  /** The result of f becomes None when it is null. */
  @Override
  public <B> Option<B> map(Function<? super A, B> f) {
    return Option.of(f.apply(value));
  }

  @Override
  public <B> Option<B> flatMap(Function<? super A, Option<B>> f) {
    Option<B> result = f.apply(value);
    // A null returned by f becomes None, so the chain stays inside Option.
    return result == null ? None.<B>of() : result;
  }

  @Override
  public Option<A> foreach(Function<A, Void> f) {
    f.apply(value);
    return this;
  }

  @Override
  public int hashCode() {
    return Objects.hashCode(value);
  }

  @Override
  public boolean equals(Object obj) {
    // Equality goes by value through Objects.equals, so Some(null) equals Some(null), and hashCode
    // gives 0 for both.
    return obj instanceof Some && Objects.equals(value, ((Some<?>) obj).value);
  }

  @Override
  public Optional<A> toJava() {
    return Optional.ofNullable(value);
  }

  @Override
  public Stream<A> toStream() {
    // Unlike toJava, a null value gives a one-element stream holding null.
    return Stream.of(value);
  }

  @Override
  public <B> B fold(Function<A, B> some, Function0<B> none) {
    return some.apply(value);
  }

  @Override
  public Option<A> filter(Predicate<A> pred) {
    return pred.apply(value) ? this : None.<A>of();
  }

  @Override
  public Iterator<A> iterator() {
    // Iteration yields exactly one element, null included.
    return Collections.singleton(value).iterator();
  }

  @Override
  public String toString() {
    return "Some(" + value + ")";
  }
}
