package f.q.c;

public class l {
    private static final m a;

    public static f.s.c_2 a(Class cls) {
        return a.a(cls);
    }

    public static String a(h lambda) {
        return a.a(lambda);
    }

    public static f.s.f_2 a(i property) {
        a.a(property);
        return property;
    }

    static {
        m instance;
        try {
            instance = (m) Class.forName("kotlin.reflect.jvm.internal.ReflectionFactoryImpl").newInstance();
        } catch (ClassCastException | ClassNotFoundException | InstantiationException | IllegalAccessException ignored) {
            instance = null;
        }
        a = instance == null ? new m() : instance;
    }
}
