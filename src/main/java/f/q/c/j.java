package f.q.c;

public class j extends i {

    private final f.s.e_2 e;

    private final String f;

    private final String g;

    public j(f.s.e_2 owner, String name, String signature) {
        this.e = owner;
        this.f = name;
        this.g = signature;
    }

    @Override
    public String d() {
        return this.f;
    }

    @Override
    public f.s.e_2 e() {
        return this.e;
    }

    @Override
    public String f() {
        return this.g;
    }
}
