/*
 * Holds two kinds of static data and no behaviour: a run of int constants whose values all lie
 * between 0 and 74, and a set of int arrays whose entries are large ids in ascending order.
 * Nothing in the class ties a particular constant to a particular array. A constant works as a
 * position in an array only while it is below that array's length, and the largest value, 74, fits
 * only ARRAY_D8. The constants are compile-time constants, while the arrays are built once when
 * the class is initialised and are shared by every reader. The class is abstract but declares no
 * abstract methods, so it cannot be created with new directly and is used through its static
 * members.
 */
package unnamed;

/**
 * Styleable attribute id arrays and the indices of single attributes within them.
 */
public abstract class ResourceIds {

    /**
     * Each of these is a static final int with a literal value, so javac copies the number into
     * every class that reads it. A changed value here reaches those classes only after they are
     * recompiled. Values repeat freely; for example, ID_A0 and ID_A1 are both 1. A number
     * therefore cannot be mapped back to a single name, and renumbering one constant leaves the
     * others that share its old value unchanged.
     */
    public static final int ID_A = 10;
    public static final int ID_A0 = 1;
    public static final int ID_A1 = 1;
    public static final int ID_A2 = 6;
    public static final int ID_A3 = 23;
    public static final int ID_A4 = 11;
    public static final int ID_A5 = 2;
    public static final int ID_A7 = 33;
    public static final int ID_A8 = 26;
    /**
     * The value 48 lies past the last position of every array except ARRAY_D8. The next-longest
     * array, ARRAY_y0, has 44 entries (positions 0 to 43). Any constant from 44 upward therefore
     * indexes only ARRAY_D8, and in any other array it would raise ArrayIndexOutOfBoundsException.
     */
    public static final int ID_A9 = 48;
    public static final int ID_B = 11;
    public static final int ID_B0 = 3;
    public static final int ID_B1 = 2;
    public static final int ID_B2 = 7;
    public static final int ID_B3 = 25;
    public static final int ID_B4 = 12;
    public static final int ID_B5 = 5;
    public static final int ID_B7 = 34;
    public static final int ID_B9 = 49;
    public static final int ID_C = 12;
    public static final int ID_C0 = 4;
    public static final int ID_C1 = 3;
    public static final int ID_C2 = 8;
    public static final int ID_C3 = 26;
    public static final int ID_C5 = 6;
    /**
     * Zero is a valid position in every array in this class, because even the shortest arrays hold
     * one entry. A zero-valued constant such as this one never falls out of range, whichever array
     * it is used with.
     */
    public static final int ID_C6 = 0;
    public static final int ID_C7 = 35;
    public static final int ID_C8 = 0;
    public static final int ID_C9 = 50;
    public static final int ID_D = 13;
    public static final int ID_D0 = 5;
    public static final int ID_D1 = 4;
    public static final int ID_D3 = 27;
    public static final int ID_D4 = 0;
    public static final int ID_D6 = 1;
    public static final int ID_D7 = 36;
    public static final int ID_D9 = 51;
    public static final int ID_E = 14;
    public static final int ID_E0 = 6;
    public static final int ID_E1 = 5;
    public static final int ID_E2 = 0;
    public static final int ID_E4 = 1;
    public static final int ID_E6 = 2;
    public static final int ID_E7 = 37;
    public static final int ID_E8 = 0;
    public static final int ID_E9 = 52;
    public static final int ID_F = 15;
    public static final int ID_F0 = 7;
    public static final int ID_F1 = 6;
    public static final int ID_F2 = 1;
    /**
     * Several names in this stretch hold 0, 1 or 2 (ID_F3, ID_F2, ID_F8, ID_G3, and others). Small
     * values like these are in range for almost every array. The single-entry arrays, such as
     * ARRAY_p2 or ARRAY_B8, accept only 0.
     */
    public static final int ID_F3 = 0;
    public static final int ID_F4 = 2;
    public static final int ID_F6 = 3;
    public static final int ID_F7 = 38;
    public static final int ID_F8 = 1;
    public static final int ID_F9 = 53;
    public static final int ID_G = 16;
    public static final int ID_G0 = 8;
    public static final int ID_G1 = 7;
    public static final int ID_G2 = 2;
    public static final int ID_G3 = 1;
    public static final int ID_G4 = 3;
    public static final int ID_G6 = 4;
    public static final int ID_G7 = 39;
    public static final int ID_G8 = 2;
    public static final int ID_G9 = 54;
    public static final int ID_H = 17;
    public static final int ID_H0 = 9;
    public static final int ID_H1 = 8;
    public static final int ID_H3 = 2;
    public static final int ID_H4 = 4;
    public static final int ID_H5 = 1;
    public static final int ID_H6 = 5;
    public static final int ID_H7 = 40;
    public static final int ID_H8 = 3;
    public static final int ID_H9 = 55;
    public static final int ID_I = 18;
    public static final int ID_I0 = 10;
    public static final int ID_I1 = 9;
    public static final int ID_I3 = 3;
    public static final int ID_I4 = 6;
    public static final int ID_I5 = 2;
    public static final int ID_I6 = 6;
    public static final int ID_I7 = 41;
    public static final int ID_I8 = 4;
    public static final int ID_I9 = 56;
    public static final int ID_J = 19;
    public static final int ID_J0 = 11;
    public static final int ID_J1 = 10;
    public static final int ID_J3 = 4;
    public static final int ID_J4 = 7;
    public static final int ID_J5 = 3;
    public static final int ID_J6 = 7;
    public static final int ID_J8 = 5;
    public static final int ID_J9 = 57;
    public static final int ID_K = 20;
    public static final int ID_K0 = 12;
    public static final int ID_K1 = 11;
    public static final int ID_K3 = 5;
    public static final int ID_K4 = 8;
    public static final int ID_K5 = 4;
    public static final int ID_K6 = 8;
    public static final int ID_K8 = 6;
    public static final int ID_K9 = 58;
    public static final int ID_L = 21;
    public static final int ID_L0 = 13;
    public static final int ID_L1 = 12;
    public static final int ID_L3 = 6;
    public static final int ID_L4 = 9;
    public static final int ID_L5 = 5;
    public static final int ID_L6 = 9;
    /**
     * ID_L7 restarts the 7-suffixed uppercase run at 0 after ID_I7 = 41. Going from ID_A7 = 33 up
     * to ID_I7 = 41 and then back to 0 means the suffix alone does not tell which range a name
     * belongs to.
     */
    public static final int ID_L7 = 0;
    public static final int ID_L8 = 7;
    public static final int ID_L9 = 59;
    public static final int ID_M = 22;
    public static final int ID_M0 = 14;
    public static final int ID_M1 = 13;
    public static final int ID_M3 = 7;
    public static final int ID_M4 = 10;
    public static final int ID_M5 = 6;
    public static final int ID_M7 = 1;
    public static final int ID_M8 = 8;
    public static final int ID_M9 = 60;
    public static final int ID_N = 23;
    public static final int ID_N0 = 15;
    public static final int ID_N1 = 14;
    public static final int ID_N4 = 11;
    public static final int ID_N5 = 7;
    public static final int ID_N7 = 2;
    public static final int ID_N8 = 9;
    public static final int ID_N9 = 61;
    public static final int ID_O = 24;
    public static final int ID_O0 = 16;
    public static final int ID_O1 = 15;
    public static final int ID_O2 = 0;
    public static final int ID_O3 = 0;
    public static final int ID_O5 = 8;
    public static final int ID_O6 = 2;
    public static final int ID_O7 = 3;
    public static final int ID_O8 = 10;
    public static final int ID_O9 = 62;
    public static final int ID_P = 25;
    public static final int ID_P0 = 17;
    public static final int ID_P1 = 16;
    public static final int ID_P2 = 1;
    public static final int ID_P3 = 1;
    public static final int ID_P5 = 9;
    public static final int ID_P6 = 3;
    public static final int ID_P7 = 4;
    public static final int ID_P8 = 11;
    /**
     * The uppercase 9-suffixed constants rise by one per letter from ID_A9 = 48 to ID_O9 = 62, and
     * then jump to 65 here. No constant in the class holds 63 or 64.
     */
    public static final int ID_P9 = 65;
    public static final int ID_Q = 26;
    public static final int ID_Q0 = 18;
    public static final int ID_Q1 = 17;
    public static final int ID_Q2 = 2;
    public static final int ID_Q4 = 0;
    public static final int ID_Q5 = 10;
    public static final int ID_Q6 = 4;
    public static final int ID_Q7 = 5;
    public static final int ID_Q8 = 12;
    public static final int ID_Q9 = 66;
    public static final int ID_R = 27;
    public static final int ID_R0 = 19;
    public static final int ID_R1 = 18;
    public static final int ID_R2 = 3;
    public static final int ID_R3 = 0;
    public static final int ID_R4 = 1;
    public static final int ID_R5 = 11;
    public static final int ID_R6 = 5;
    public static final int ID_R7 = 6;
    public static final int ID_R8 = 13;
    public static final int ID_R9 = 67;
    /**
     * From here on the plain uppercase names (such as ID_S, ID_T and ID_U) have no entry, and
     * ID_W, ID_X, ID_Y and ID_Z start again at 0, 1, 2 and 3. A name's neighbours in this list
     * therefore say nothing reliable about its value.
     */
    public static final int ID_S0 = 20;
    public static final int ID_S1 = 19;
    public static final int ID_S2 = 4;
    public static final int ID_S3 = 2;
    public static final int ID_S4 = 2;
    public static final int ID_S5 = 12;
    public static final int ID_S6 = 6;
    public static final int ID_S7 = 7;
    public static final int ID_S8 = 14;
    public static final int ID_S9 = 68;
    public static final int ID_T0 = 21;
    public static final int ID_T1 = 20;
    public static final int ID_T3 = 4;
    public static final int ID_T4 = 3;
    public static final int ID_T5 = 13;
    public static final int ID_T7 = 8;
    public static final int ID_T8 = 15;
    public static final int ID_T9 = 69;
    public static final int ID_U0 = 22;
    public static final int ID_U1 = 21;
    public static final int ID_U3 = 7;
    public static final int ID_U5 = 14;
    public static final int ID_U6 = 0;
    public static final int ID_U7 = 9;
    public static final int ID_U8 = 16;
    public static final int ID_U9 = 70;
    public static final int ID_V0 = 23;
    public static final int ID_V1 = 22;
    public static final int ID_V2 = 0;
    public static final int ID_V4 = 0;
    public static final int ID_V5 = 15;
    public static final int ID_V6 = 2;
    public static final int ID_V8 = 17;
    public static final int ID_V9 = 71;
    public static final int ID_W = 0;
    public static final int ID_W0 = 24;
    public static final int ID_W1 = 23;
    public static final int ID_W2 = 1;
    public static final int ID_W3 = 1;
    public static final int ID_W4 = 1;
    public static final int ID_W5 = 16;
    public static final int ID_W6 = 3;
    public static final int ID_W7 = 0;
    public static final int ID_W8 = 18;
    public static final int ID_W9 = 72;
    public static final int ID_X = 1;
    public static final int ID_X0 = 25;
    public static final int ID_X1 = 24;
    public static final int ID_X2 = 2;
    public static final int ID_X3 = 2;
    public static final int ID_X4 = 2;
    public static final int ID_X5 = 17;
    public static final int ID_X6 = 4;
    public static final int ID_X8 = 19;
    public static final int ID_X9 = 73;
    public static final int ID_Y = 2;
    public static final int ID_Y0 = 26;
    public static final int ID_Y1 = 25;
    public static final int ID_Y2 = 3;
    public static final int ID_Y3 = 3;
    public static final int ID_Y5 = 18;
    public static final int ID_Y6 = 5;
    public static final int ID_Y8 = 20;
    /**
     * The value 74 is the largest in the class and is exactly the last position of ARRAY_D8, which
     * has 75 entries. Every constant here, from 0 to 74, is thus a legal position in that array.
     */
    public static final int ID_Y9 = 74;
    public static final int ID_Z = 3;
    public static final int ID_Z0 = 27;
    public static final int ID_Z1 = 26;
    public static final int ID_Z2 = 4;
    public static final int ID_Z3 = 4;
    public static final int ID_Z4 = 0;
    public static final int ID_Z5 = 19;
    public static final int ID_Z6 = 6;
    public static final int ID_Z8 = 21;
    public static final int ID_a0 = 4;
    public static final int ID_a1 = 28;
    public static final int ID_a2 = 27;
    public static final int ID_a3 = 5;
    public static final int ID_a4 = 5;
    public static final int ID_a5 = 1;
    public static final int ID_a6 = 20;
    public static final int ID_a7 = 7;
    public static final int ID_a8 = 0;
    public static final int ID_a9 = 22;
    /**
     * The two-letter names ending in "a" (ID_aa, ID_ba, ID_ca and so on) reuse small values that
     * already appear under other names. ID_aa, ID_ea and ID_C6 all equal 0, for example.
     */
    public static final int ID_aa = 0;
    public static final int ID_b = 0;
    public static final int ID_b0 = 5;
    public static final int ID_b1 = 29;
    public static final int ID_b2 = 28;
    public static final int ID_b3 = 6;
    public static final int ID_b4 = 7;
    public static final int ID_b6 = 21;
    public static final int ID_b7 = 8;
    public static final int ID_b8 = 1;
    public static final int ID_b9 = 23;
    public static final int ID_ba = 1;
    public static final int ID_c = 1;
    public static final int ID_c0 = 6;
    public static final int ID_c1 = 30;
    public static final int ID_c2 = 29;
    public static final int ID_c4 = 8;
    public static final int ID_c5 = 0;
    public static final int ID_c6 = 22;
    public static final int ID_c7 = 9;
    public static final int ID_c8 = 2;
    public static final int ID_c9 = 24;
    public static final int ID_ca = 2;
    public static final int ID_d = 2;
    public static final int ID_d0 = 7;
    public static final int ID_d1 = 31;
    public static final int ID_d2 = 30;
    public static final int ID_d3 = 0;
    public static final int ID_d4 = 9;
    public static final int ID_d5 = 1;
    public static final int ID_d6 = 23;
    public static final int ID_d7 = 10;
    public static final int ID_d8 = 3;
    public static final int ID_d9 = 25;
    public static final int ID_e = 3;
    public static final int ID_e0 = 8;
    public static final int ID_e1 = 32;
    public static final int ID_e2 = 31;
    public static final int ID_e3 = 1;
    public static final int ID_e4 = 10;
    public static final int ID_e6 = 24;
    public static final int ID_e7 = 11;
    public static final int ID_e8 = 4;
    public static final int ID_e9 = 26;
    public static final int ID_ea = 0;
    public static final int ID_f = 4;
    public static final int ID_f0 = 9;
    public static final int ID_f1 = 33;
    public static final int ID_f2 = 32;
    public static final int ID_f3 = 2;
    public static final int ID_f5 = 0;
    public static final int ID_f6 = 25;
    public static final int ID_f7 = 12;
    public static final int ID_f8 = 5;
    public static final int ID_f9 = 27;
    public static final int ID_fa = 1;
    public static final int ID_g = 5;
    public static final int ID_g0 = 10;
    public static final int ID_g1 = 34;
    public static final int ID_g3 = 3;
    public static final int ID_g4 = 0;
    public static final int ID_g5 = 1;
    public static final int ID_g6 = 26;
    public static final int ID_g7 = 13;
    public static final int ID_g8 = 6;
    public static final int ID_g9 = 28;
    public static final int ID_ga = 2;
    public static final int ID_h = 6;
    public static final int ID_h0 = 11;
    public static final int ID_h1 = 35;
    public static final int ID_h2 = 0;
    public static final int ID_h3 = 4;
    public static final int ID_h4 = 1;
    public static final int ID_h5 = 2;
    public static final int ID_h6 = 27;
    public static final int ID_h7 = 14;
    public static final int ID_h8 = 7;
    public static final int ID_h9 = 29;
    public static final int ID_ha = 3;
    public static final int ID_i = 7;
    public static final int ID_i0 = 12;
    public static final int ID_i1 = 36;
    public static final int ID_i2 = 1;
    public static final int ID_i3 = 5;
    public static final int ID_i4 = 2;
    public static final int ID_i5 = 3;
    public static final int ID_i6 = 28;
    public static final int ID_i7 = 15;
    public static final int ID_i8 = 8;
    public static final int ID_i9 = 30;
    public static final int ID_ia = 4;
    public static final int ID_j = 8;
    public static final int ID_j0 = 13;
    public static final int ID_j1 = 37;
    public static final int ID_j3 = 6;
    public static final int ID_j4 = 3;
    public static final int ID_j5 = 4;
    public static final int ID_j6 = 29;
    public static final int ID_j7 = 16;
    public static final int ID_j8 = 9;
    public static final int ID_j9 = 31;
    public static final int ID_ja = 5;
    public static final int ID_k0 = 14;
    public static final int ID_k1 = 38;
    public static final int ID_k3 = 7;
    public static final int ID_k4 = 4;
    public static final int ID_k5 = 5;
    /**
     * ID_k6 and ID_k9 are both 32, and the same pairing holds for l, m, n and o (33 to 36). The
     * 6-suffixed run jumps from ID_j6 = 29 straight to 32 here, so no lowercase 6-suffixed name
     * holds 30 or 31.
     */
    public static final int ID_k6 = 32;
    public static final int ID_k7 = 17;
    public static final int ID_k8 = 10;
    public static final int ID_k9 = 32;
    public static final int ID_ka = 6;
    public static final int ID_l0 = 15;
    public static final int ID_l1 = 39;
    public static final int ID_l3 = 8;
    public static final int ID_l4 = 5;
    public static final int ID_l5 = 6;
    public static final int ID_l6 = 33;
    public static final int ID_l7 = 18;
    public static final int ID_l8 = 11;
    public static final int ID_l9 = 33;
    public static final int ID_la = 7;
    public static final int ID_m = 0;
    public static final int ID_m0 = 16;
    /**
     * ID_l1 is 39 and ID_m1 is 41, so 40 is skipped in this run. ID_n1 = 42 and ID_o1 = 43 then
     * follow. Those two are past the end of ARRAY_T6 (42 entries, last position 41) but still
     * inside ARRAY_y0 and ARRAY_D8.
     */
    public static final int ID_m1 = 41;
    public static final int ID_m2 = 0;
    public static final int ID_m3 = 9;
    public static final int ID_m4 = 6;
    public static final int ID_m6 = 34;
    public static final int ID_m7 = 19;
    public static final int ID_m8 = 12;
    public static final int ID_m9 = 34;
    public static final int ID_ma = 8;
    public static final int ID_n = 1;
    public static final int ID_n0 = 17;
    public static final int ID_n1 = 42;
    public static final int ID_n2 = 1;
    public static final int ID_n3 = 10;
    public static final int ID_n4 = 7;
    public static final int ID_n5 = 0;
    public static final int ID_n6 = 35;
    public static final int ID_n7 = 20;
    public static final int ID_n8 = 13;
    public static final int ID_n9 = 35;
    public static final int ID_o = 2;
    public static final int ID_o0 = 18;
    public static final int ID_o1 = 43;
    public static final int ID_o3 = 11;
    public static final int ID_o4 = 8;
    public static final int ID_o5 = 1;
    public static final int ID_o6 = 36;
    public static final int ID_o7 = 21;
    public static final int ID_o8 = 14;
    public static final int ID_o9 = 36;
    public static final int ID_p0 = 19;
    public static final int ID_p3 = 12;
    public static final int ID_p4 = 9;
    public static final int ID_p5 = 2;
    public static final int ID_p6 = 37;
    public static final int ID_p7 = 22;
    public static final int ID_p8 = 15;
    public static final int ID_p9 = 37;
    public static final int ID_q = 0;
    public static final int ID_q0 = 20;
    public static final int ID_q2 = 0;
    public static final int ID_q3 = 13;
    public static final int ID_q5 = 3;
    public static final int ID_q7 = 23;
    public static final int ID_q8 = 16;
    public static final int ID_q9 = 38;
    public static final int ID_r = 1;
    public static final int ID_r0 = 21;
    public static final int ID_r3 = 14;
    public static final int ID_r4 = 0;
    public static final int ID_r5 = 4;
    public static final int ID_r7 = 24;
    public static final int ID_r8 = 17;
    public static final int ID_r9 = 39;
    public static final int ID_s = 2;
    public static final int ID_s0 = 22;
    public static final int ID_s1 = 0;
    public static final int ID_s3 = 15;
    public static final int ID_s4 = 1;
    public static final int ID_s7 = 25;
    public static final int ID_s8 = 18;
    public static final int ID_s9 = 40;
    public static final int ID_t = 3;
    public static final int ID_t0 = 23;
    public static final int ID_t1 = 1;
    public static final int ID_t3 = 16;
    public static final int ID_t4 = 2;
    public static final int ID_t5 = 0;
    public static final int ID_t6 = 0;
    public static final int ID_t7 = 26;
    public static final int ID_t8 = 19;
    public static final int ID_t9 = 41;
    public static final int ID_u = 4;
    public static final int ID_u0 = 24;
    public static final int ID_u2 = 0;
    public static final int ID_u3 = 17;
    public static final int ID_u4 = 3;
    public static final int ID_u5 = 1;
    public static final int ID_u7 = 27;
    public static final int ID_u8 = 20;
    public static final int ID_u9 = 42;
    public static final int ID_v = 5;
    /**
     * ID_u0 is 24 and ID_v0 is 26, so 25 is skipped in the 0-suffixed run. After ID_v0 that run
     * restarts at 0 with ID_x0 and ID_z0.
     */
    public static final int ID_v0 = 26;
    public static final int ID_v1 = 0;
    public static final int ID_v2 = 1;
    public static final int ID_v3 = 18;
    public static final int ID_v4 = 4;
    public static final int ID_v5 = 2;
    public static final int ID_v7 = 28;
    public static final int ID_v8 = 21;
    public static final int ID_v9 = 43;
    public static final int ID_w = 6;
    public static final int ID_w1 = 1;
    public static final int ID_w2 = 2;
    public static final int ID_w3 = 19;
    public static final int ID_w4 = 5;
    public static final int ID_w6 = 0;
    public static final int ID_w7 = 29;
    public static final int ID_w8 = 22;
    public static final int ID_w9 = 44;
    public static final int ID_x = 7;
    public static final int ID_x0 = 0;
    public static final int ID_x1 = 2;
    public static final int ID_x2 = 3;
    public static final int ID_x3 = 20;
    public static final int ID_x4 = 6;
    public static final int ID_x7 = 30;
    public static final int ID_x8 = 23;
    public static final int ID_x9 = 45;
    public static final int ID_y = 8;
    public static final int ID_y2 = 4;
    public static final int ID_y3 = 21;
    public static final int ID_y4 = 7;
    public static final int ID_y5 = 0;
    public static final int ID_y6 = 0;
    public static final int ID_y7 = 31;
    public static final int ID_y8 = 24;
    public static final int ID_y9 = 46;
    public static final int ID_z = 9;
    public static final int ID_z0 = 0;
    public static final int ID_z1 = 0;
    public static final int ID_z2 = 5;
    public static final int ID_z3 = 22;
    public static final int ID_z4 = 8;
    public static final int ID_z5 = 1;
    public static final int ID_z7 = 32;
    public static final int ID_z8 = 25;
    public static final int ID_z9 = 47;
    /**
     * Unlike the int constants, the arrays are not copied into callers. They are created when
     * ResourceIds is first initialised, and every reader sees the same objects. The final modifier
     * fixes only the reference, not the elements, so an element written through any of these
     * public fields is seen by all other readers. ARRAY_a has 9 entries (positions 0 to 8).
     */
    public static final int[] ARRAY_a = { 16842964, 16843919, 16844096, 2130969095, 2130969129, 2130969449, 2130969450, 2130969451, 2130969875 };
    /**
     * In this array and every array below, the entries rise strictly from first to last. Values
     * under 2130968000 therefore always come before the larger ones. Inserting or removing an
     * entry shifts the position of every later entry by one, which changes what any fixed number
     * used to read that array lands on.
     */
    public static final int[] ARRAY_k = { 2130969864, 2130969865, 2130969870, 2130969871 };
    public static final int[] ARRAY_l = { 2130969445, 2130969446, 2130969447 };
    /**
     * ARRAY_p has 28 entries (positions 0 to 27). A run of adjacent ids, from 2130968676 to
     * 2130968686, fills positions 8 to 18.
     */
    public static final int[] ARRAY_p = { 2130968647, 2130968659, 2130968669, 2130968670, 2130968671, 2130968672, 2130968673, 2130968674, 2130968676, 2130968677, 2130968678, 2130968679, 2130968680, 2130968681, 2130968682, 2130968683, 2130968684, 2130968685, 2130968686, 2130969283, 2130969284, 2130969371, 2130969557, 2130969561, 2130969647, 2130969649, 2130970130, 2130970131 };
    /**
     * ARRAY_S has 18 entries (positions 0 to 17). Its first entry is the only one below
     * 2130968000.
     */
    public static final int[] ARRAY_S = { 16843065, 2130969268, 2130969309, 2130969312, 2130969317, 2130969573, 2130969802, 2130969804, 2130970090, 2130970093, 2130970110, 2130970141, 2130970142, 2130970143, 2130970149, 2130970151, 2130970152, 2130970153 };
    /**
     * ARRAY_T has 17 entries (positions 0 to 16). It shares 2130969095, which also appears in
     * ARRAY_a, ARRAY_k2, ARRAY_o2, ARRAY_c3 and other arrays.
     */
    public static final int[] ARRAY_T = { 2130968619, 2130968667, 2130969095, 2130969163, 2130969164, 2130969165, 2130969166, 2130969167, 2130969168, 2130969169, 2130969272, 2130969567, 2130969638, 2130969669, 2130969671, 2130969672, 2130969744 };
    public static final int[] ARRAY_U = { 16843072, 2130968934, 2130969333, 2130969777, 2130969788 };
    /**
     * ARRAY_V has 27 entries (positions 0 to 26). Its first three values (16843039, 16843040 and
     * 16843840) are also the first three of ARRAY_N6, so positions 0 to 2 read the same value in
     * both arrays.
     */
    public static final int[] ARRAY_V = { 16843039, 16843040, 16843840, 2130968667, 2130968691, 2130968694, 2130968695, 2130968696, 2130968697, 2130968698, 2130968699, 2130968700, 2130968702, 2130968703, 2130968704, 2130968705, 2130969245, 2130969490, 2130969491, 2130969492, 2130969669, 2130969671, 2130969672, 2130969676, 2130969777, 2130969788, 2130969801 };
    public static final int[] ARRAY_w0 = { 2130968760, 2130968761, 2130968762, 2130968763, 2130968764, 2130968765, 2130968766, 2130968767, 2130968768, 2130968769, 2130968770 };
    /**
     * ARRAY_y0 has 44 entries (positions 0 to 43). It is the second-longest array, so constants
     * from 44 to 74 fit only ARRAY_D8 and not this one.
     */
    public static final int[] ARRAY_y0 = { 16842804, 16842901, 16842904, 16842923, 16843039, 16843087, 16843237, 16844144, 2130968799, 2130968800, 2130968804, 2130968805, 2130968808, 2130968809, 2130968810, 2130968812, 2130968813, 2130968814, 2130968815, 2130968816, 2130968817, 2130968818, 2130968823, 2130968824, 2130968825, 2130968827, 2130968843, 2130968844, 2130968845, 2130968846, 2130968847, 2130968848, 2130968849, 2130969115, 2130969237, 2130969269, 2130969287, 2130969293, 2130969746, 2130969777, 2130969788, 2130969808, 2130970004, 2130970019 };
    public static final int[] ARRAY_p1 = { 2130968798, 2130968819, 2130968820, 2130968821, 2130969774, 2130969821, 2130969823 };
    public static final int[] ARRAY_q1 = { 2130969308, 2130969311, 2130969313, 2130969315, 2130969316 };
    /**
     * ARRAY_r1 has only 2 entries. Any constant above 1 used with it throws
     * ArrayIndexOutOfBoundsException.
     */
    public static final int[] ARRAY_r1 = { 2130968839, 2130968842 };
    public static final int[] ARRAY_u1 = { 2130968840, 2130969526, 2130969775 };
    /**
     * ARRAY_y1 has 33 entries (positions 0 to 32). All of them are 2130968000 or above.
     */
    public static final int[] ARRAY_y1 = { 2130968855, 2130968856, 2130968857, 2130968858, 2130968859, 2130968860, 2130968977, 2130969140, 2130969141, 2130969142, 2130969143, 2130969144, 2130969145, 2130969146, 2130969147, 2130969148, 2130969149, 2130969150, 2130969162, 2130969239, 2130969560, 2130969754, 2130969756, 2130969876, 2130969887, 2130969889, 2130970058, 2130970060, 2130970061, 2130970068, 2130970069, 2130970072, 2130970075 };
    public static final int[] ARRAY_g2 = { 2130969381, 2130969382 };
    public static final int[] ARRAY_j2 = { 2130968667, 2130969669, 2130969676 };
    public static final int[] ARRAY_k2 = { 2130968854, 2130969095, 2130969152, 2130969153, 2130969269, 2130969808, 2130969813 };
    public static final int[] ARRAY_l2 = { 2130968692, 2130968693 };
    public static final int[] ARRAY_o2 = { 16842766, 2130968667, 2130968668, 2130968709, 2130969095, 2130969115, 2130969170, 2130969171, 2130969269, 2130969285, 2130969559, 2130969719, 2130969746, 2130969777, 2130969788, 2130969808, 2130970125 };
    /**
     * ARRAY_p2's single entry equals ARRAY_l2[0]. The two are separate array objects, so ==
     * between them is false, and writing to one does not change the other.
     */
    public static final int[] ARRAY_p2 = { 2130968692 };
    public static final int[] ARRAY_r2 = { 2130968667, 2130969488, 2130969490, 2130969491, 2130969492 };
    public static final int[] ARRAY_s2 = { 2130969280, 2130969454 };
    public static final int[] ARRAY_t2 = { 2130969217, 2130969218, 2130969219, 2130969220, 2130969221, 2130969222, 2130969223, 2130969224, 2130969225 };
    public static final int[] ARRAY_D2 = { 16843017, 16843264, 2130969241 };
    public static final int[] ARRAY_H2 = { 2130969488, 2130969490, 2130969491, 2130969492, 2130969669, 2130969671, 2130969672, 2130969674, 2130969676 };
    public static final int[] ARRAY_I2 = { 2130969307, 2130969314, 2130970106, 2130970108, 2130970109 };
    /**
     * ARRAY_J2 and ARRAY_K2 each hold one entry, so 0 is their only valid position.
     */
    public static final int[] ARRAY_J2 = { 2130969900 };
    public static final int[] ARRAY_K2 = { 2130969872 };
    public static final int[] ARRAY_L2 = { 2130969571, 2130969720 };
    public static final int[] ARRAY_M2 = { 2130968944, 2130968945, 2130968960, 2130969312, 2130969316, 2130969573, 2130969804 };
    public static final int[] ARRAY_N2 = { 2130968660, 2130968661, 2130968662, 2130968663, 2130968667 };
    public static final int[] ARRAY_T2 = { 2130969493, 2130969494, 2130969495, 2130969496, 2130969497, 2130969498 };
    public static final int[] ARRAY_U2 = { 16843296, 16843916, 2130969082, 2130969816, 2130969817, 2130969818, 2130969819 };
    /**
     * ARRAY_c3 has 28 entries (positions 0 to 27). Its block 16843191 to 16843194 also opens
     * ARRAY_f4, where it sits at positions 0 to 3 instead of 2 to 5.
     */
    public static final int[] ARRAY_c3 = { 16842964, 16843014, 16843191, 16843192, 16843193, 16843194, 16843237, 2130968667, 2130968668, 2130968988, 2130969095, 2130969286, 2130969288, 2130969290, 2130969291, 2130969294, 2130969295, 2130969657, 2130969746, 2130969764, 2130969765, 2130969766, 2130969767, 2130969777, 2130969788, 2130969878, 2130969879, 2130970074 };
    public static final int[] ARRAY_E3 = { 16842766, 16843027, 2130968747, 2130969320, 2130969661, 2130969665, 2130969777, 2130969788 };
    /**
     * ARRAY_N3 and ARRAY_r6 hold identical contents. Arrays.equals returns true for them, but ==
     * does not, and a write to one leaves the other as it was.
     */
    public static final int[] ARRAY_N3 = { 2130969443, 2130969444 };
    public static final int[] ARRAY_Q3 = { 16842766, 16843027, 2130968797, 2130969320, 2130969774, 2130969777, 2130969788, 2130969823 };
    public static final int[] ARRAY_V3 = { 16843277, 2130968667, 2130969031, 2130969032, 2130969033, 2130969034, 2130969645, 2130969731, 2130970166, 2130970167, 2130970168 };
    /**
     * ARRAY_f4 has 10 entries (positions 0 to 9). A value shared with another array can sit at a
     * different position in each array, so a position taken from one array does not carry over to
     * another.
     */
    public static final int[] ARRAY_f4 = { 16843191, 16843192, 16843193, 16843194, 2130969330, 2130969344, 2130969345, 2130969352, 2130969353, 2130969358 };
    public static final int[] ARRAY_q4 = { 16843237, 2130968755, 2130968799, 2130968801, 2130968802, 2130968803, 2130968804, 2130969746, 2130969777, 2130969788, 2130969867, 2130969878, 2130969879 };
    /**
     * ARRAY_C4 has 12 entries (positions 0 to 11). Its entries 2130968750, 2130969746 and
     * 2130970127 form ARRAY_U4, and the last of them alone forms ARRAY_X7.
     */
    public static final int[] ARRAY_C4 = { 16843015, 2130968739, 2130968741, 2130968743, 2130968744, 2130968750, 2130968771, 2130968806, 2130969118, 2130969125, 2130969746, 2130970127 };
    public static final int[] ARRAY_O4 = { 2130969868, 2130969869 };
    public static final int[] ARRAY_P4 = { 2130969056, 2130969058, 2130969059, 2130969061, 2130969373 };
    public static final int[] ARRAY_U4 = { 2130968750, 2130969746, 2130970127 };
    /**
     * ARRAY_Y4 is the pair 2130969777 and 2130969788. That same pair appears side by side in many
     * other arrays, such as ARRAY_U, ARRAY_V, ARRAY_y0 and ARRAY_D8, each time at a different
     * position.
     */
    public static final int[] ARRAY_Y4 = { 2130969777, 2130969788 };
    public static final int[] ARRAY_b5 = { 2130969030, 2130969877 };
    public static final int[] ARRAY_e5 = { 2130970033, 2130970034, 2130970035, 2130970036, 2130970095, 2130970096, 2130970097 };
    /**
     * ARRAY_m5 and ARRAY_s5 both end in 16844159 followed by 2130969453. Those two values sit at
     * positions 2 and 4 in ARRAY_m5 but at 1 and 2 in ARRAY_s5.
     */
    public static final int[] ARRAY_m5 = { 16843958, 16844144, 16844159, 2130969237, 2130969453 };
    public static final int[] ARRAY_s5 = { 16842804, 16844159, 2130969453 };
    public static final int[] ARRAY_w5 = { 2130968667, 2130968841, 2130969362 };
    public static final int[] ARRAY_x5 = { 2130969485, 2130969487, 2130969638, 2130969777, 2130969788, 2130969888, 2130970059 };
    public static final int[] ARRAY_D5 = { 16843093, 16843097, 16843173, 2130969130, 2130969131, 2130969132, 2130969133, 2130969134, 2130969137, 2130969151, 2130969489, 2130969777 };
    /**
     * ARRAY_E5 has 24 entries (positions 0 to 23). All of them are 2130968000 or above.
     */
    public static final int[] ARRAY_E5 = {2130968614, 2130968667, 2130969095, 2130969281, 2130969282, 2130969289, 2130969328, 2130969329, 2130969331, 2130969334, 2130969336, 2130969337, 2130969341, 2130969342, 2130969343, 2130969355, 2130969356, 2130969357, 2130969358, 2130969366, 2130969367, 2130969370, 2130969564, 2130969566 };
    /**
     * ARRAY_F5 has 18 entries (positions 0 to 17), all at or above 2130968000.
     */
    public static final int[] ARRAY_F5 = { 2130968853, 2130968969, 2130969129, 2130969136, 2130969138, 2130969139, 2130969261, 2130969262, 2130969339, 2130969351, 2130969568, 2130969669, 2130969674, 2130969676, 2130969757, 2130969777, 2130969788, 2130969885 };
    /**
     * ARRAY_G5 has 38 entries (positions 0 to 37). Its first four entries are the ones below
     * 2130968000.
     */
    public static final int[] ARRAY_G5 = { 16842931, 16842964, 16842973, 16843039, 2130968713, 2130969058, 2130969059, 2130969080, 2130969095, 2130969111, 2130969261, 2130969329, 2130969332, 2130969335, 2130969336, 2130969337, 2130969338, 2130969343, 2130969344, 2130969345, 2130969346, 2130969347, 2130969348, 2130969349, 2130969350, 2130969354, 2130969356, 2130969358, 2130969359, 2130969566, 2130969777, 2130969788, 2130969860, 2130969881, 2130969882, 2130969883, 2130969884, 2130970085 };
    public static final int[] ARRAY_q6 = { 2130969661 };
    public static final int[] ARRAY_r6 = { 2130969443, 2130969444 };
    public static final int[] ARRAY_s6 = { 2130969526 };
    public static final int[] ARRAY_u6 = { 2130969574, 2130970129 };
    public static final int[] ARRAY_v6 = { 2130969322 };
    public static final int[] ARRAY_x6 = { 2130968701 };
    /**
     * ARRAY_z6 has 20 entries (positions 0 to 19).
     */
    public static final int[] ARRAY_z6 = { 16842804, 16843039, 16843087, 16843088, 2130968618, 2130968667, 2130969036, 2130969038, 2130969095, 2130969112, 2130969240, 2130969270, 2130969449, 2130969450, 2130969638, 2130969861, 2130969878, 2130969879, 2130970001, 2130970057 };
    /**
     * ARRAY_A6 has 31 entries (positions 0 to 30). Its first seven entries are the ones below
     * 2130968000.
     */
    public static final int[] ARRAY_A6 = { 16842804, 16842970, 16843039, 16843087, 16843088, 16843296, 16843364, 2130968634, 2130968635, 2130968650, 2130968657, 2130968667, 2130968843, 2130968933, 2130968943, 2130969037, 2130969063, 2130969246, 2130969261, 2130969270, 2130969297, 2130969374, 2130969727, 2130969728, 2130969758, 2130969759, 2130969760, 2130969886, 2130969896, 2130970126, 2130970139 };
    public static final int[] ARRAY_B6 = { 2130968983, 2130968984, 2130968985, 2130968986, 2130968987, 2130968989, 2130968990, 2130968991, 2130968992, 2130968993 };
    public static final int[] ARRAY_M6 = { 2130968970, 2130968971, 2130968972, 2130968973, 2130968974, 2130968975, 2130968976, 2130969777, 2130969788, 2130969878, 2130969879 };
    public static final int[] ARRAY_N6 = { 16843039, 16843040, 16843840, 2130968667, 2130968694, 2130968982, 2130969777, 2130969788 };
    /**
     * ARRAY_T6 has 42 entries (positions 0 to 41). ID_n1 = 42 and ID_o1 = 43 fall just past its
     * end.
     */
    public static final int[] ARRAY_T6 = { 16842766, 16842788, 16842948, 16843078, 16843486, 16843487, 2130968772, 2130968978, 2130969259, 2130969260, 2130969365, 2130969368, 2130969575, 2130970030, 2130970031, 2130970032, 2130970037, 2130970038, 2130970039, 2130970043, 2130970044, 2130970045, 2130970046, 2130970047, 2130970051, 2130970052, 2130970053, 2130970054, 2130970090, 2130970091, 2130970092, 2130970094, 2130970098, 2130970099, 2130970100, 2130970101, 2130970102, 2130970103, 2130970104, 2130970105, 2130970107, 2130970109 };
    public static final int[] ARRAY_J7 = { 2130969832, 2130969833, 2130969834, 2130969835 };
    public static final int[] ARRAY_K7 = { 16843039, 2130968612, 2130968638, 2130968664, 2130968667, 2130968668, 2130969095, 2130969555, 2130969777, 2130969788 };
    public static final int[] ARRAY_V7 = { 2130970155 };
    public static final int[] ARRAY_X7 = { 2130970127 };
    public static final int[] ARRAY_Y7 = { 16842754, 16842994, 16843087 };
    /**
     * ARRAY_Z7 has 27 entries (positions 0 to 26). The ids 2130969931 and 2130969934 are absent,
     * so after position 21 the entries no longer rise by exactly one.
     */
    public static final int[] ARRAY_Z7 = { 2130969909, 2130969910, 2130969911, 2130969912, 2130969913, 2130969914, 2130969915, 2130969916, 2130969917, 2130969918, 2130969919, 2130969920, 2130969921, 2130969922, 2130969923, 2130969924, 2130969925, 2130969926, 2130969927, 2130969928, 2130969929, 2130969930, 2130969932, 2130969933, 2130969935, 2130969936, 2130969937 };
    public static final int[] ARRAY_B8 = { 2130970009 };
    /**
     * ARRAY_D8 has 75 entries (positions 0 to 74), which makes it the longest array. Its range
     * covers every constant value in the class, from 0 up to ID_Y9 = 74.
     */
    public static final int[] ARRAY_D8 = { 16842766, 16842906, 16843039, 16843071, 16843088, 16843095, 16843098, 2130968721, 2130968722, 2130968723, 2130968724, 2130968725, 2130968726, 2130968727, 2130968728, 2130968729, 2130968730, 2130968731, 2130968994, 2130968995, 2130968996, 2130968997, 2130968998, 2130968999, 2130969017, 2130969018, 2130969103, 2130969104, 2130969105, 2130969106, 2130969107, 2130969108, 2130969109, 2130969110, 2130969119, 2130969120, 2130969121, 2130969122, 2130969123, 2130969124, 2130969126, 2130969127, 2130969135, 2130969264, 2130969265, 2130969266, 2130969267, 2130969273, 2130969274, 2130969275, 2130969276, 2130969277, 2130969680, 2130969681, 2130969682, 2130969683, 2130969684, 2130969695, 2130969696, 2130969697, 2130969715, 2130969716, 2130969717, 2130969777, 2130969788, 2130969853, 2130969854, 2130969855, 2130969856, 2130969857, 2130969858, 2130969859, 2130969893, 2130969894, 2130969895 };
    public static final int[] ARRAY_Z9 = { 16842804, 2130969113, 2130969114 };
    /**
     * ARRAY_da has 9 entries (positions 0 to 8). Seven of them are below 2130968000, the largest
     * share of small values in any array here.
     */
    public static final int[] ARRAY_da = { 16842804, 16842904, 16842965, 16842998, 16843071, 16843072, 16843087, 2130968667, 2130969807 };

}
