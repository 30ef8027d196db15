package f.q.c;

public abstract class k extends a_2 implements f.s.g {
    @Override
    public boolean equals(Object obj) {
        if (obj == this) {
            return true;
        }
        if (obj instanceof k) {
            k property = (k) obj;
            return e().equals(property.e()) && d().equals(property.d()) && f().equals(property.f()) && g.a(c(), property.c());
        } else if (obj instanceof f.s.g) {
            return obj.equals(a());
        } else {
            return false;
        }
    }

    @Override
    public int hashCode() {
        return (((e().hashCode() * 31) + d().hashCode()) * 31) + f().hashCode();
    }

    @Override
    public String toString() {
        f.s.b_2 reflected = a();
        if (reflected != this) {
            return reflected.toString();
        }
        StringBuilder sb = new StringBuilder();
        sb.append("property ");
        sb.append(d());
        sb.append(" (Kotlin reflection is not available)");
        return sb.toString();
    }
}
