/*
 * Reaches a vocabulary database class through reflection rather than a compile-time reference.
 * getInstance loads the class by name through the application class loader, calls its static
 * getInstance, and caches both the class and the returned object in static fields. Each later call
 * retries only the parts still null. Every other method looks up a public method by name and
 * parameter types, invokes it on the cached object and casts the result. When either field is
 * null, or the lookup or invocation throws, the method logs and returns its fallback value.
 */
package dict;

import android.os.Bundle;

import com.torbedor.iReader.app.IreaderApplication;
import com.torbedor.iReader.tools.LOG;

import java.lang.reflect.Method;
import java.util.List;
import java.util.Map;

public class VocabularyBridge {
    public static final String VOCABULARY_CLASS_NAME = "com.torbedor.k12.group.db.VocabularyDBAdapter";

    /**
     * Object returned by the loaded class's static getInstance, and null until that call succeeds.
     */
    public static Object vocabularyDb;

    public static Class vocabularyClass ;

    /**
     * Has no state of its own; every call works through the static fields above.
     */
    public static VocabularyBridge INSTANCE = new VocabularyBridge();

    /**
     * Failures are logged and swallowed, so INSTANCE is returned even when the class could not be
     * loaded, and every method then returns its fallback.
     */
    public static VocabularyBridge getInstance() {
        try {
            if(vocabularyClass == null) {
                vocabularyClass = IreaderApplication.getInstance().getClassLoader().loadClass(
                        VOCABULARY_CLASS_NAME);
            }
            if(vocabularyDb == null) {
                Method getInstanceMethod = vocabularyClass.getMethod("getInstance");
                vocabularyDb = getInstanceMethod.invoke(null);
            }
        }catch (Throwable e){
            LOG.e(e);
        }
        return INSTANCE;
    }

    /**
     * A null result cannot unbox to boolean and throws. The catch turns that into false, the same
     * value returned when the class or object is missing.
     */
    public boolean deleteById(int id) {
        try {
            if(vocabularyDb != null && vocabularyClass != null) {
                // The Method is looked up again on every call, and getMethod finds only public
                // methods, including inherited ones.
                Method method = vocabularyClass.getMethod("deleteById", int.class);
                return (boolean) method.invoke(vocabularyDb, id);
            }else{
                // Reached when getInstance was never called or could not load the class or object.
                LOG.e("vocabularyDb or mVocabularyClass is null");
            }
        }catch (Throwable e){
            LOG.e(e);
        }
        return false;
    }

    public boolean deleteByWord(String word) {
        try {
            if(vocabularyDb != null && vocabularyClass != null) {
                Method method = vocabularyClass.getMethod("deleteByWord", String.class);
                return (boolean) method.invoke(vocabularyDb, word);
            }else{
                LOG.e("vocabularyDb or mVocabularyClass is null");
            }
        }catch (Throwable e){
            LOG.e(e);
        }
        return false;
    }

    public final boolean deleteMaskedWordById(int id) {
        try {
            if(vocabularyDb != null && vocabularyClass != null) {
                Method method = vocabularyClass.getMethod("deleteMaskedWordById", int.class);
                return (boolean) method.invoke(vocabularyDb, id);
            }else{
                LOG.e("vocabularyDb or mVocabularyClass is null");
            }
        }catch (Throwable e){
            LOG.e(e);
        }
        return false;
    }

    public boolean deleteMaskedWordByWord(String word) {
        try {
            if(vocabularyDb != null && vocabularyClass != null) {
                Method method = vocabularyClass.getMethod("deleteMaskedWordByWord", String.class);
                return (boolean) method.invoke(vocabularyDb, word);
            }else{
                LOG.e("vocabularyDb or mVocabularyClass is null");
            }
        }catch (Throwable e){
            LOG.e(e);
        }
        return false;
    }


    /**
     * existById and existByWord both call an overload named "exist", and the int or String
     * parameter type passed to getMethod selects which one.
     */
    public boolean existById(int id) {
        try {
            if(vocabularyDb != null && vocabularyClass != null) {
                Method method = vocabularyClass.getMethod("exist", int.class);
                return (boolean) method.invoke(vocabularyDb, id);
            }else{
                LOG.e("vocabularyDb or mVocabularyClass is null");
            }
        }catch (Throwable e){
            LOG.e(e);
        }
        return false;
    }

    public boolean existByWord(String word) {
        try {
            if(vocabularyDb != null && vocabularyClass != null) {
                Method method = vocabularyClass.getMethod("exist", String.class);
                return (boolean) method.invoke(vocabularyDb, word);
            }else{
                LOG.e("vocabularyDb or mVocabularyClass is null");
            }
        }catch (Throwable e){
            LOG.e(e);
        }
        return false;
    }

    /**
     * Falls back to -1 rather than false because the target returns an int.
     */
    public final int insertMaskedWord(Map<String, String> map) {
        try {
            if(vocabularyDb != null && vocabularyClass != null) {
                Method method = vocabularyClass.getMethod("insertMaskedWord", Map.class);
                return (int) method.invoke(vocabularyDb, map);
            }else{
                LOG.e("vocabularyDb or mVocabularyClass is null");
            }
        }catch (Throwable e){
            LOG.e(e);
        }
        return -1;
    }

    public final boolean insertVocabulary(Map<String, String> map) {
        try {
            if(vocabularyDb != null && vocabularyClass != null) {
                Method method = vocabularyClass.getMethod("insertVocabulary", Map.class);
                return (boolean) method.invoke(vocabularyDb, map);
            }else{
                LOG.e("vocabularyDb or mVocabularyClass is null");
            }
        }catch (Throwable e){
            LOG.e(e);
        }
        return false;
    }

    /**
     * Calls queryAllMaskedWord2Map, whose name differs from this method's, passing an empty string
     * as its single argument. The generic cast is unchecked, so a wrong element type only fails
     * where the list is read.
     */
    public final List<Map<String, String>> queryAllMaskedWords() {
        try {
            if(vocabularyDb != null && vocabularyClass != null) {
                Method method = vocabularyClass.getMethod("queryAllMaskedWord2Map",String.class);
                return (List<Map<String, String>>) method.invoke(vocabularyDb,"");
            }else{
                LOG.e("vocabularyDb or mVocabularyClass is null");
            }
        }catch (Throwable e){
            LOG.e(e);
        }
        return null;
    }


    /**
     * If the target returns something other than a Bundle, the ClassCastException is caught and
     * null is returned.
     */
    public Bundle queryById(int id) {
        try {
            if(vocabularyDb != null && vocabularyClass != null) {
                Method method = vocabularyClass.getMethod("queryById", int.class);
                return (Bundle) method.invoke(vocabularyDb, id);
            }else{
                LOG.e("vocabularyDb or mVocabularyClass is null");
            }
        }catch (Throwable e){
            LOG.e(e);
        }
        return null;
    }

    public Bundle queryByWord(String word) {
        try {
            if(vocabularyDb != null && vocabularyClass != null) {
                Method method = vocabularyClass.getMethod("queryByWord", String.class);
                return (Bundle) method.invoke(vocabularyDb, word);
            }else{
                LOG.e("vocabularyDb or mVocabularyClass is null");
            }
        }catch (Throwable e){
            LOG.e(e);
        }
        return null;
    }

    /**
     * 0 is also the fallback, so a failed call cannot be told apart from a count of 0.
     */
    public int queryCount() {
        try {
            if(vocabularyDb != null && vocabularyClass != null) {
                Method method = vocabularyClass.getMethod("queryCount");
                return (int) method.invoke(vocabularyDb);
            }else{
                LOG.e("vocabularyDb or mVocabularyClass is null");
            }
        }catch (Throwable e){
            LOG.e(e);
        }
        return 0;
    }

    /**
     * Like the other map and list returns, the result is cast unchecked and comes back null on any
     * failure.
     */
    public final Map<String, String> queryMaskedWordById(int id) {
        try {
            if(vocabularyDb != null && vocabularyClass != null) {
                Method method = vocabularyClass.getMethod("queryMaskedWordById", int.class);
                return (Map<String, String>) method.invoke(vocabularyDb, id);
            }else{
                LOG.e("vocabularyDb or mVocabularyClass is null");
            }
        }catch (Throwable e){
            LOG.e(e);
        }
        return null;
    }

    public final Map<String, String> queryMaskedWordByWord(String word) {
        try {
            if(vocabularyDb != null && vocabularyClass != null) {
                Method method = vocabularyClass.getMethod("queryMaskedWordByWord", String.class);
                return (Map<String, String>) method.invoke(vocabularyDb, word);
            }else{
                LOG.e("vocabularyDb or mVocabularyClass is null");
            }
        }catch (Throwable e){
            LOG.e(e);
        }
        return null;
    }

    public boolean updateVocabulary(Bundle bundle) {
        try {
            if(vocabularyDb != null && vocabularyClass != null) {
                Method method = vocabularyClass.getMethod("updateVocabulary", Bundle.class);
                return (boolean) method.invoke(vocabularyDb, bundle);
            }else{
                LOG.e("vocabularyDb or mVocabularyClass is null");
            }
        }catch (Throwable e){
            LOG.e(e);
        }
        return false;
    }
}
