// Stand-in for the media engine (a plain player that reads a small DASH manifest and decodes and renders nothing).
package X;

/** The player. States: 1 idle, 2 buffering, 3 ready, 4 ended. */
public interface M_2 {
    long TIME_UNSET = -9223372036854775807L;

    void D(d_2 listener);
    void K0(d_2 listener);
    b0_2 J0();
    void b0(b0_2 parameters);
    j0_2 P();
    long R0();
    boolean T0();
    void a0(android.view.SurfaceView view);
    int c();
    void g(int repeatMode);
    void g0();
    void J();
    void i();
    void j(long positionMs);
    void o0(A_2 item);
    void p(L_2 parameters);
    L_2 r();
    long p0();
    long x();
    boolean s();
    f0_2 s0();
    void t();
    void v(boolean playWhenReady);
    int w();
    W_2 y();

    /** Player listener. */
    interface d_2 {
        default void G0(K_2 error) {}
        default void Q(boolean isLoading) {}
        default void d1(boolean playWhenReady, int reason) {}
        default void e(j0_2 size) {}
        default void g0(int state) {}
        default void i1(f0_2 tracks) {}
        default void k0(W_2 timeline, int reason) {}
        default void y(Z.d_2 cues) {}
        default void z(L_2 parameters) {}
        default void E0(A_2 item, int reason) {}
        default void F1(boolean isPlaying) {}
        default void q0(F_2 metadata) {}
    }
}
