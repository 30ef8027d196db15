package f.q.c;

public abstract class i extends k implements f.s.f_2 {
    @Override
    protected f.s.b_2 b() {
        l.a(this);
        return this;
    }
}
