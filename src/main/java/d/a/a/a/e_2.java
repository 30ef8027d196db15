package d.a.a.a;

public final class e_2 {

  public static final int viewpump_layout_res;
  public static final int viewpump_tag_id = 2131296895;

  static {
    viewpump_layout_res = 2131296894;
  }

}
