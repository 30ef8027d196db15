package f;

public final class f_2 extends h {

    public static <T> d_2<T> a(i mode, f.q.b.a_2<? extends T> initializer) {
        return g.a(mode, initializer);
    }

    public static <T> d_2<T> a(f.q.b.a_2<? extends T> initializer) {
        return g.a(initializer);
    }
}
