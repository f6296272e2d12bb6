/*
 * A stand-in for Ketai's KetaiList, which no registry here serves: A.I.R. Tool names the type only.
 */
package ketai.ui;

public class KetaiList {
}
