// Stand-in for the built-in printer service's AIDL callback (the terminal's print service is not in
// the repo). Every caller passes null.
package printer.service.aidl;

public interface ICallback {
}
