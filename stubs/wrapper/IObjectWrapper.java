// Stand-in for Play services' com.google.android.gms.dynamic.IObjectWrapper.
package wrapper;

public interface IObjectWrapper extends ObjectHolder {
}
