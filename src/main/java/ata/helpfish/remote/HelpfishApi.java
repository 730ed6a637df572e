/*
 * Declares the help-desk REST calls for Retrofit, each returned as an RxJava Observable: creating
 * a ticket, fetching tickets changed since a time, posting a message, updating a ticket's read
 * time and sending user details. Form fields carry the text and times, while user details go as a
 * serialized body.
 */
package ata.helpfish.remote;

import ata.helpfish.remote.model.RemoteMessage;
import ata.helpfish.remote.model.RemoteTicket;
import ata.helpfish.remote.model.TimestampedResult;
import ata.helpfish.remote.model.UserDetails;

import java.util.List;

import retrofit2.http.Body;
import retrofit2.http.Field;
import retrofit2.http.FormUrlEncoded;
import retrofit2.http.GET;
import retrofit2.http.POST;
import retrofit2.http.PUT;
import retrofit2.http.Path;
import retrofit2.http.Query;

import rx.Observable;

public interface HelpfishApi {

    @FormUrlEncoded
    @POST("tickets/")
    Observable<RemoteTicket> createTicket(@Field("first_message") String firstMessage);

    @GET("tickets/")
    Observable<TimestampedResult<List<RemoteTicket>>> getTickets(@Query("since") long sinceTimestamp);

    @FormUrlEncoded
    @POST("tickets/{ticket_id}/messages/")
    Observable<RemoteMessage> sendMessage(@Path("ticket_id") long ticketId, @Field("content") String content);

    @FormUrlEncoded
    @PUT("tickets/{ticket_id}/")
    Observable<Void> updateLastReadTime(
            @Path("ticket_id") long ticketId,
            @Field("read_message_time") long readMessageTimeSeconds);

    @PUT("users/{user_id}/")
    Observable<Void> sendDetails(@Path("user_id") long userId, @Body UserDetails body);
}
