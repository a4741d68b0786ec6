package com.norsalor.bridgegate.function;

import java.util.List;

import com.google.common.base.Predicate;
import com.google.common.base.Predicates;
import com.norsalor.bridgegate.Field;
import com.norsalor.bridgegate.Record;
import com.norsalor.bridgegate.Relation;
import com.norsalor.bridgegate.data.None;
import com.norsalor.bridgegate.data.Option;
import com.norsalor.bridgegate.localization.LocalizedText;

/**
 * Common functions and predicates for Option and Guava pipelines.
 */
public final class Functions {

	private Functions() {
	}

	/** Some of the value cast to the class when it is an instance of it, else None. */
	public static <B> Function<Object, Option<B>> to(final Class<B> clazz) {
		return new Function<Object, Option<B>>() {
			@Override
			public Option<B> apply(Object input) {
				return clazz.isInstance(input) ? Option.of(clazz.cast(input)) : None.<B>of();
			}
		};
	}

	/** "true" (any case) gives true, every other text false. */
	public static final Function<String, Boolean> toBoolean = new Function<String, Boolean>() {
		@Override
		public Boolean apply(String input) {
			return Boolean.valueOf(Boolean.parseBoolean(input == null ? null : input.trim()));
		}
	};

	/** True for null and for the empty text. */
	public static final Predicate<String> isEmpty = new Predicate<String>() {
		@Override
		public boolean apply(String input) {
			return input == null || input.isEmpty();
		}
	};

	public static <T> Predicate<T> not(Predicate<T> predicate) {
		return Predicates.not(predicate);
	}

	/** The key's text in the default locale. */
	public static final Function<String, String> toLocalizedString = new Function<String, String>() {
		@Override
		public String apply(String key) {
			return LocalizedText.getLocalizedString(key);
		}
	};

	/** Some of the first position of the value in the list, None when the list does not hold it. */
	public static <T> Function<T, Option<Integer>> indexIn(final List<? extends T> list) {
		return new Function<T, Option<Integer>>() {
			@Override
			public Option<Integer> apply(T input) {
				int i = list.indexOf(input);
				return i < 0 ? None.<Integer>of() : Option.of(i);
			}
		};
	}

	/** True for a template field. */
	public static final Predicate<Object> isField = new Predicate<Object>() {
		@Override
		public boolean apply(Object input) {
			return input instanceof Field;
		}
	};

	/** True for a template record. */
	public static final Predicate<Object> isRecord = new Predicate<Object>() {
		@Override
		public boolean apply(Object input) {
			return input instanceof Record;
		}
	};

	/** A new relation for parsed data of the record: typed by the record type, holding the record. */
	public static final Function<Record, Relation> newRelation = new Function<Record, Relation>() {
		@Override
		public Relation apply(Record record) {
			Relation relation = new Relation();
			relation.setType(record.getRecordType());
			relation.setParsedRelationRecord(record);
			return relation;
		}
	};

	/** The record's parent record; None for a top-level record. */
	public static final Function<Record, Option<Record>> getParentRecord = new Function<Record, Option<Record>>() {
		@Override
		public Option<Record> apply(Record record) {
			return Option.of(record.getParentRecord());
		}
	};
}
