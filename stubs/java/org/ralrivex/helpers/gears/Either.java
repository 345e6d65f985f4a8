// Stand-in for the maker's helpers library, which can't be had: only the members this project calls.
package org.ralrivex.helpers.gears;

import java.util.Optional;

/**
 * One of two values: exactly one of left and right is present.
 */
public final class Either<L, R> {
	public final Optional<L> left;
	public final Optional<R> right;

	private Either(final Optional<L> left, final Optional<R> right) {
		this.left = left;
		this.right = right;
	}

	public static <L, R> Either<L, R> left(final L value) {
		return new Either<>(Optional.of(value), Optional.empty());
	}

	public static <L, R> Either<L, R> right(final R value) {
		return new Either<>(Optional.empty(), Optional.of(value));
	}
}
