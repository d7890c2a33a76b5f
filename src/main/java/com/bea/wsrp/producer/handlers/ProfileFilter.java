/*
 * Builds the consumer and user profile for a request and, for requests carrying a portlet context,
 * validates and authorizes the portlet handle. Export-portlets and service-description requests
 * always get a profile and never get a portlet check. Other requests get a profile only when they
 * carry a non-null portlet context, and then the authorization adapter must accept the handle.
 * createProfile uses the producer configuration's registration requirement to decide whether a
 * registration handle must be valid, or whether it may fall back to a user-only profile populated
 * with key -1. Failures are thrown as WSRP faults, and the method otherwise returns true.
 */
package com.bea.wsrp.producer.handlers;

import com.bea.wsrp.bind.IPortletContextHolder;
import com.bea.wsrp.bind.IRegistrationContextHolder;
import com.bea.wsrp.bind.IUserContextHolder;
import com.bea.wsrp.bind.portletManagement.ExportPortletsRequest;
import com.bea.wsrp.bind.registration.RegisterRequest;
import com.bea.wsrp.bind.serviceDescription.GetServiceDescriptionRequest;
import com.bea.wsrp.faults.AccessDeniedException;
import com.bea.wsrp.faults.InvalidHandleException;
import com.bea.wsrp.faults.InvalidRegistrationException;
import com.bea.wsrp.faults.OperationFailedException;
import com.bea.wsrp.faults.TransportException;
import com.bea.wsrp.model.IMutableRegistrationContext;
import com.bea.wsrp.model.IPortletContext;
import com.bea.wsrp.model.markup.IUserContext;
import com.bea.wsrp.producer.config.ProducerConfig;
import com.bea.wsrp.producer.handlers.auth.AuthorizationServiceAdapter;
import com.bea.wsrp.producer.handlers.registration.ConsumerRegistrationServiceAdapter;
import com.bea.wsrp.producer.l10n.ProducerExceptionTextFormatter;

import javax.servlet.ServletContext;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.xml.namespace.QName;

public class ProfileFilter implements HandlerFilter
{
    /**
     * Shared, stateless source of localized fault texts.
     */
    private static final ProducerExceptionTextFormatter formatter = new ProducerExceptionTextFormatter();

    public boolean doFilter(QName serviceName, HttpServletRequest servletRequest, HttpServletResponse servletResponse, ServletContext servletContext, Object requestData) throws TransportException
    {
        IMutableRegistrationContext registrationCtx = null;
        IUserContext userCtx = null;
        IPortletContext portletCtx = null;

        // These two requests get a profile whether or not they name a portlet, and they skip
        // portlet authorization.
        if (requestData instanceof ExportPortletsRequest || requestData instanceof GetServiceDescriptionRequest)
        {
            // the above operations have a Registration Context member
            registrationCtx = ((IRegistrationContextHolder) requestData).getRegistrationContext();

            // and a UserContext member
            userCtx = ((IUserContextHolder) requestData).getUserContext();

            createProfile(servletRequest, servletResponse, servletContext, registrationCtx, userCtx, requestData);
        }
        else
        {
            // Each holder interface is tested separately, so a request lacking one leaves that
            // context null for createProfile.
            if (requestData instanceof IRegistrationContextHolder)
            {
                registrationCtx = ((IRegistrationContextHolder) requestData).getRegistrationContext();
            }
            if (requestData instanceof IUserContextHolder)
                userCtx = ((IUserContextHolder) requestData).getUserContext();

            // check and see if the requestData requires portlet ctx
            if (requestData instanceof IPortletContextHolder)
            {
                portletCtx = ((IPortletContextHolder) requestData).getPortletContext();
            }

            // if this requestData requires portlet ctx
            if (portletCtx != null)
            {
                String portletHandle = portletCtx.getPortletHandle();
                // filter on portlet handle
                if (portletHandle == null || portletHandle.length() == 0)
                {
                    throw new InvalidHandleException(formatter.missingPortletHandle());
                }

                // createProfile runs first, so registration faults are raised before the portlet
                // authorization check.
                createProfile(servletRequest, servletResponse, servletContext, registrationCtx, userCtx, requestData);
                // A false result from the authorization adapter for this handle becomes
                // AccessDeniedException.
                if (!getAuthAdapter().filterPortlet(servletRequest, portletHandle))
                {
                    // throw AccessDeniedException
                    throw new AccessDeniedException(formatter.accessDenied("portlet", portletHandle));
                }

            }
        }

        return true;
    }

    /**
     * When registration is required, a present, non-nil context must hold a numeric handle the
     * adapter knows, and the profile is filled under that key. Without such a context, only
     * register and service-description requests continue, with a user-only profile, and all others
     * fail as missing a handle. When registration is not required, an absent, unknown or
     * non-numeric handle falls back to the user-only profile.
     */
    private void createProfile(HttpServletRequest servletRequest, HttpServletResponse servletResponse, ServletContext servletContext, IMutableRegistrationContext registrationCtx, IUserContext userCtx, Object requestData) throws InvalidRegistrationException, OperationFailedException
    {
        ConsumerRegistrationServiceAdapter adapter = ConsumerRegistrationServiceAdapter.Factory.getAdapter();
        if (ProducerConfig.getInstance(servletContext).getRequiresRegistration())
        {
            if (null != registrationCtx && !registrationCtx.isNil())
            {
                // validate registration handle
                String registrationHandle = registrationCtx.getRegistrationHandle();
                // In this branch a non-numeric handle's InvalidRegistrationException propagates.
                // For example, "abc" fails here, while "42" goes on to the lookup.
                int key = getRegistrationHandle(registrationHandle);

                boolean isRegistered = adapter.isRegistered(key);

                if (!isRegistered)
                {
                    throw new InvalidRegistrationException(formatter.invalidRegistrationHandle(registrationHandle));
                }

                adapter.populateProfile(servletRequest, servletResponse, key, userCtx);
            }
            else if (requestData instanceof RegisterRequest || requestData instanceof GetServiceDescriptionRequest)
            {
                populateUserProfileOnly(servletRequest, servletResponse, adapter, userCtx);
            }
            else
            {
                // Registration is required and this request type has no exemption, so the missing
                // handle is a fault.
                throw new InvalidRegistrationException(formatter.missingRegistrationHandle());
            }
        }
        else
        {
            if (null != registrationCtx && !registrationCtx.isNil())
            {
                // registration handle present in request. check to see if valid
                // validate registration handle
                String registrationHandle = registrationCtx.getRegistrationHandle();
                // Here the parse failure is caught, so a handle such as "abc" is treated the same
                // as having no handle.
                try
                {
                    int key = getRegistrationHandle(registrationHandle);
                    boolean isRegistered = adapter.isRegistered(key);
                    if (isRegistered)
                    {
                        // found a registration record for this consumer
                        adapter.populateProfile(servletRequest, servletResponse, key, userCtx);
                    }
                    else
                    {
                        // did not find a registration record for registrationHandle,
                        // assume this instead represents a separate user session
                        populateUserProfileOnly(servletRequest, servletResponse, adapter, userCtx);
                    }
                }
                catch (InvalidRegistrationException ire)
                {
                    // assume it represents a separate user session
                    populateUserProfileOnly(servletRequest, servletResponse, adapter, userCtx);
                }
            }
            else
            {
                // no registration handle in request,
                // assume this represents a separate user session
                populateUserProfileOnly(servletRequest, servletResponse, adapter, userCtx);

            }
        }
    }

    /**
     * Fills the profile with key -1 instead of a parsed registration handle. Every fallback path
     * in createProfile goes through here.
     */
    private void populateUserProfileOnly(HttpServletRequest servletRequest, HttpServletResponse servletResponse, ConsumerRegistrationServiceAdapter adapter, IUserContext userCtx) throws OperationFailedException
    {
        adapter.populateProfile(servletRequest, servletResponse, -1, userCtx);
    }

    /**
     * Parses the handle as an int key. A null handle, a non-numeric handle or a value outside the
     * int range raises NumberFormatException, which is rethrown as InvalidRegistrationException
     * with the original as its cause.
     */
    private int getRegistrationHandle(String registrationHandle) throws InvalidRegistrationException
    {
        try
        {
            return Integer.parseInt(registrationHandle);
        }
        catch (NumberFormatException nfe)
        {
            throw new InvalidRegistrationException(formatter.invalidRegistrationHandle(registrationHandle), nfe);
        }
    }

    /**
     * The adapter is fetched from its factory on every call rather than cached in a field.
     */
    private AuthorizationServiceAdapter getAuthAdapter()
    {
        return AuthorizationServiceAdapter.Factory.getAdapter();
    }
}
