/*
 * Lets a request that expects an answer expose its code and react to an error response.
 */
package mitalor.aip.app.client.android.command;

public interface IWaitForResponse {
    int GetCode();

    void HandleErrorResponse(ErrorResponse errorResponse);
}
