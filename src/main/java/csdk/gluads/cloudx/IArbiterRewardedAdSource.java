/*
 * Ad source that also receives reward show data through prepareShow.
 */
package csdk.gluads.cloudx;

public interface IArbiterRewardedAdSource extends IArbiterAdSource {

    void prepareShow(ArbiterRewardedShowData showData);
}
