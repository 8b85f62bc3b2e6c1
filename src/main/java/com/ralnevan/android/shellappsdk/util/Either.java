package com.ralnevan.android.shellappsdk.util;

/**
 * Result value holder which contains one of two values
 */
public abstract class Either<A,B> {
    /**
     * The private constructor lets only the nested Left and Right subclass, so every Either is
     * exactly one of them.
     */
    private Either() {}

    /**
     * Callers check isLeft before reading, because the absent side throws
     * UnsupportedOperationException.
     */
    public abstract boolean isLeft();
    public abstract A getLeft();
    public abstract B getRight();

    /**
     * create entity from A
     *
     * @param value value to keep
     * @return Left Either object
     */
    public static <A,B> Either<A,B> left(A value) {
        // A null value is allowed; isLeft still tells the two cases apart.
        return new Left<A, B>(value);
    }

    /**
     * create entity from B
     *
     * @param value value to keep
     * @return Right Either object
     */
    public static <A,B> Either<A,B> right(B value) {
        return new Right<A,B>(value);
    }

    /**
     * entity class for Right
     */
    public static class Right<A,B> extends Either<A,B> {
        private B value;
        private Right (B value) {
            this.value = value;
        }

        @Override
        public boolean isLeft() { return false; }

        @Override
        public B getRight() { return value; }

        @Override
        public A getLeft() { throw new UnsupportedOperationException(); }
    }

    /**
     * entity class for Left
     */
    public static class Left<A,B> extends Either<A,B> {
        private A value;
        private Left (A value) {
            this.value = value;
        }

        @Override
        public boolean isLeft() { return true; }

        @Override
        public B getRight() { throw new UnsupportedOperationException(); }

        @Override
        public A getLeft() { return value; }
    }
}
