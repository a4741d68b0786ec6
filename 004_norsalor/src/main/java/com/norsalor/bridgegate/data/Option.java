package com.norsalor.bridgegate.data;

import com.google.common.base.Function;
import com.google.common.base.Predicate;
import com.norsalor.bridgegate.function.Function0;
import com.norsalor.util.log.Log;

import java.util.Optional;
import java.util.concurrent.Callable;
import java.util.stream.Stream;

/**
 * An instance of Option[T] is a container for an optional value of type T.
 * If the value of type T is present, the Option[T] is an instance of
 * Some, containing the present value of type T. If the value is absent,
 * the Option[T] is instance of the singleton None.
 *
 * @see Some
 * @see None
 */
public abstract class Option<A> implements Iterable<A> {
  /**
   * Get the value of this Option. Calling this method when this Option is None
   * will result in a {@link UnsupportedOperationException}. To avoid this use one of:
   *
   * <ul>
   *   <li>{@link #toJava()}, return a Java {@link Optional} value.</li>
   *   <li>{@link #orNull()}, return null when this is a None value.</li>
   *   <li>{@link #getOrElse(Object)}, return the given default value when this is a None value.</li>
   *   <li>{@link #getOrElse(Function0)}, call a function and return the value, when this is a None value.</li>
   * </ul>
   *
   * @return value of this Option if Some, otherwise {@link UnsupportedOperationException}
   *
   * @throws UnsupportedOperationException if this is a {@link None}
   */
  public abstract A get();

  public abstract A getOrElse(A defaultValue);
  public abstract A getOrElse(Function0<? extends A> defaultValue);

  public abstract Option<A> orElse(Option<A> defaultValue);
  public abstract Option<A> orElse(Function0<? extends Option<A>> defaultValue);

  public abstract boolean isSome();
  public abstract boolean isNone();

  public abstract <B> Option<B> map(Function<? super A, B> f);
  public abstract <B> Option<B> flatMap(Function<? super A, Option<B>> f);

  public abstract Option<A> foreach(Function<A, Void> f);

  public abstract int hashCode();
  public abstract boolean equals(Object obj);

  public abstract Optional<A> toJava();
  public abstract Stream<A> toStream();

  /**
   * A null value maps to None, so a Some built here never holds null.
   */
  public static <B> Option<B> of(B value) {
    if (value == null) return None.of();

    return Some.of(value);
  }

  public abstract <B> B fold(Function<A, B> some, Function0<B> none);

  /**
   * Starts a fold that returns a fixed value for Some. Example: opt.some(1).none(0) gives 1 if opt
   * is a Some, otherwise 0.
   */
  public <B> OptionFold<B> some(B value) {
    return new OptionFold<>(new Function<A, B>() {
      @Override
      public B apply(A input) {
        return value;
      }
    });
  }

  public <B> OptionFold<B> some(Function<A, B> f) {
    return new OptionFold<B>(f);
  }

  public class OptionFold<X> {
    private final Function<A, X> some;

    /**
     * Relies on map running someFunc only for Some and on getOrElse calling none only for None.
     */
    private X cata(Function<A, X> someFunc, Function0<X> none) {
      return map(someFunc).getOrElse(none);
    }

    public OptionFold(Function<A, X> some) {
      this.some = some;
    }

    public X none(final Function0<X> none) {
      return cata(some, none);
    }

    public X none(final X none) {
      return cata(some, new Function0<X>() {
        @Override
        public X apply() {
          return none;
        }
      });
    }
  }


  public abstract Option<A> filter(Predicate<A> pred);

  /**
   * A version of Option.get that returns null if None.
   * Use Option.get() if you do not want to allow None values in your code.
   *
   * @return value or null
   */
  public A orNull() {
    // On None this returns the null default. The null is cast to A so that Java picks the
    // getOrElse(A) overload.
    return getOrElse((A) null);
  }

  // ==========================================================================================
  // Java/guava interop
  // ==========================================================================================
  public static <T> Option<T> fromTry(Callable<T> f) {
    final String err = "An error occurred: ";

    return fromTry(f, err);
  }

  private static <T> Option<T> fromTry(Callable<T> f, String err) {
    return fromTry(f, err, Option.class);
  }

  /**
   * Any Throwable, including Errors, is logged as a warning plus a debug stack trace and becomes
   * None. A null result from the callable also gives None.
   */
  public static <T> Option<T> fromTry(Callable<T> f, String err, Class<?> clazz) {
    try {
      return of(f.call());
    } catch (Throwable t) {
      Log.warn(clazz, err + t.getMessage());
      Log.debug(clazz, t);
    }

    return None.of();
  }

  public static <B> Option<B> from(com.google.common.base.Optional<B> opt) {
    // Guava's Optional never holds null, so Some.of receives a non-null value here.
    return (opt.isPresent()) ? Some.of(opt.get()) : None.<B>of();
  }

  /**
   * The returned function calls get, so applying it to a None throws
   * UnsupportedOperationException.
   */
  public static <T> Function<Option<T>, T> fget() {
    return new Function<Option<T>, T>() {
      @Override
      public T apply(Option<T> input) {
        return input.get();
      }
    };
  }
}
