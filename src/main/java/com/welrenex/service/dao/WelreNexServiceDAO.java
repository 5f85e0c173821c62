/*
 * Declares the client's calls to the web service; each method takes one request bean, returns the
 * matching response bean and reports failure as ServiceDAOException. The nested Service enum is
 * the key type of ConnectionFactoryLoader, whose get opens the same kind of POST connection
 * whatever the key, so a constant names an operation without changing where it is sent.
 */
package com.welrenex.service.dao;

import com.welrenex.PicDial.beans.web.request.ClientConfigurationRequest;
import com.welrenex.PicDial.beans.web.request.CreateAccountRequest;
import com.welrenex.PicDial.beans.web.request.GetCountriesRequest;
import com.welrenex.PicDial.beans.web.request.GetCulturesRequest;
import com.welrenex.PicDial.beans.web.request.LogErrorRequest;
import com.welrenex.PicDial.beans.web.request.LogEventRequest;
import com.welrenex.PicDial.beans.web.request.OwnedProfilesRequest;
import com.welrenex.PicDial.beans.web.request.PingRequest;
import com.welrenex.PicDial.beans.web.request.PostitialConfigurationRequest;
import com.welrenex.PicDial.beans.web.request.SaveManAssRequest;
import com.welrenex.PicDial.beans.web.request.SetPrimaryPicRequest;
import com.welrenex.PicDial.beans.web.request.ValidateCredentialsRequest;
import com.welrenex.PicDial.beans.web.response.ClientConfigurationResponse;
import com.welrenex.PicDial.beans.web.response.CreateAccountResponse;
import com.welrenex.PicDial.beans.web.response.GetCountriesResponse;
import com.welrenex.PicDial.beans.web.response.GetCulturesResponse;
import com.welrenex.PicDial.beans.web.response.LogErrorResponse;
import com.welrenex.PicDial.beans.web.response.LogEventResponse;
import com.welrenex.PicDial.beans.web.response.OwnedProfilesResponse;
import com.welrenex.PicDial.beans.web.response.PingResponse;
import com.welrenex.PicDial.beans.web.response.PostitialConfigurationResponse;
import com.welrenex.PicDial.beans.web.response.SaveManAssResponse;
import com.welrenex.PicDial.beans.web.response.SetPrimaryPicResponse;
import com.welrenex.PicDial.beans.web.response.ValidateCredentialsResponse;
import com.welrenex.service.dao.exception.ServiceDAOException;

/**
 * The web service's operations: each sends one request and answers the parsed reply.
 */
public interface WelreNexServiceDAO {

	/**
	 * The operation a connection is asked for.
	 */
	enum Service {
		/**
		 * These constants are the keys a connection loader is asked with; renaming or removing one
		 * breaks every caller that passes it, even though ConnectionFactoryLoader ignores which
		 * one it gets.
		 */
		GET_OWNED_PROF,
		SET_PRIM_PIC,
		VALIDATE_CREDS,
		SAVE_MAN_ASS,
		PING,
		GET_CLIENT_CONFIG,
		CREATE_ACCOUNT,
		GET_ALL_COUNTRIES,
		GET_ALL_CULTURES,
		LOG_EVENT,
		LOG_ERROR
	}

	/**
	 * Every method declares only ServiceDAOException, so implementations must wrap other checked
	 * failures, such as I/O or parsing errors, in it.
	 */
	OwnedProfilesResponse ownedProfiles(OwnedProfilesRequest request) throws ServiceDAOException;

	SetPrimaryPicResponse setPrimaryPic(SetPrimaryPicRequest request) throws ServiceDAOException;

	ValidateCredentialsResponse validateCredentials(ValidateCredentialsRequest request) throws ServiceDAOException;

	SaveManAssResponse saveManAss(SaveManAssRequest request) throws ServiceDAOException;

	PingResponse getPing(PingRequest request) throws ServiceDAOException;

	ClientConfigurationResponse getClientConfiguration(ClientConfigurationRequest request) throws ServiceDAOException;

	PostitialConfigurationResponse getPostConfiguration(PostitialConfigurationRequest request) throws ServiceDAOException;

	CreateAccountResponse createAccount(CreateAccountRequest request) throws ServiceDAOException;

	GetCountriesResponse getCountries(GetCountriesRequest request) throws ServiceDAOException;

	GetCulturesResponse getCultures(GetCulturesRequest request) throws ServiceDAOException;

	/**
	 * Request and response beans pair up by name, so a new operation needs a request bean, a
	 * response bean, a method here and, where connections are keyed by it, a Service constant.
	 */
	LogEventResponse logEvent(LogEventRequest request) throws ServiceDAOException;

	LogErrorResponse logError(LogErrorRequest request) throws ServiceDAOException;
}
